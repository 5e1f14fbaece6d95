/*
 * Confirm calls onDialogConfirmed; back calls onDialogNegative.
 */
package ly.secret.android.ui.widget;

/**
 * What a CustomChoiceDialogFragment's two buttons do.
 */
public interface ChoiceDialogHelper {
    void onDialogConfirmed();

    void onDialogNegative();
}
