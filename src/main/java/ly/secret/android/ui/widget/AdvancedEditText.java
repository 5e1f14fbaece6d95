/*
 * Adds nothing to EditText and has only the (Context, AttributeSet) constructor that layout
 * inflation calls.
 */
package ly.secret.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The app's text input, used from layouts.
 */
public class AdvancedEditText extends EditText {
    public AdvancedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
