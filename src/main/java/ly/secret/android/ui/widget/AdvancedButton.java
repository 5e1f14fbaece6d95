package ly.secret.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button, used from layouts.
 */
public class AdvancedButton extends Button {
    public AdvancedButton(Context context) {
        super(context);
    }

    public AdvancedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
