/*
 * Adds nothing to TextView and has only the (Context, AttributeSet) constructor that layout
 * inflation calls.
 */
package ly.secret.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The app's text view, used from layouts.
 */
public class AdvancedTextView extends TextView {
    public AdvancedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
