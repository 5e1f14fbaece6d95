/*
 * Adds nothing to Button and has only the (Context, AttributeSet) constructor that layout
 * inflation calls.
 */
package ly.secret.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The app's button, used from layouts.
 */
public class AdvancedButton extends Button {
    public AdvancedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
