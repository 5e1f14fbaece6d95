/*
 * Fills a plain view with black at alpha 0x99, which is 153 of 255, or about 60 percent opaque.
 */
package ly.secret.android.ui.coachmarks;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

/**
 * The dark scrim under a coachmark. It takes every touch, so the post or list under it cannot be
 * used while the coachmark is up.
 */
public class TransparentPanel extends View {
    public TransparentPanel(Context context) {
        super(context);
        setBackgroundColor(Color.argb(0x99, 0, 0, 0));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims the down event, so the whole gesture stays with this panel.
        return true;
    }
}
