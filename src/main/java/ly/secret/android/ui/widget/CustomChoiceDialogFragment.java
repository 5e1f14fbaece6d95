/*
 * Builds an AlertDialog from texts stored in the fragment's argument Bundle and passes button
 * clicks on to a ChoiceDialogHelper. Callers create it with newInstance, attach a listener with
 * setChoiceListener, then show it. onCreateDialog reads the arguments every time the dialog is
 * built, so the texts come back after recreation while the listener field does not.
 */
package ly.secret.android.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A dialog with a title, a message and up to two buttons, confirm and back, that go to the choice
 * listener. A button whose label is null is left out; the only caller passes no neutral label.
 */
public class CustomChoiceDialogFragment extends DialogFragment {
    /**
     * Kept only in memory, not in the arguments; it stays null until setChoiceListener is called,
     * and until then a click does nothing.
     */
    private ChoiceDialogHelper listener;

    public static CustomChoiceDialogFragment newInstance(String title, String message,
            String confirmLabel, String backLabel, String neutralLabel) {
        CustomChoiceDialogFragment fragment = new CustomChoiceDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("confirm", confirmLabel);
        args.putString("back", backLabel);
        // The texts go into arguments rather than fields because the fragment manager restores
        // arguments when it rebuilds the fragment.
        fragment.setArguments(args);
        return fragment;
    }

    public void setChoiceListener(ChoiceDialogHelper listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"));
        // A null confirm label leaves out the positive button entirely.
        if (args.getString("confirm") != null) {
            builder.setPositiveButton(args.getString("confirm"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener is gone after the activity was recreated.
                    if (listener != null) {
                        listener.onDialogConfirmed();
                    }
                }
            });
        }
        // Same rule for back: a null label leaves out the negative button.
        if (args.getString("back") != null) {
            builder.setNegativeButton(args.getString("back"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onDialogNegative();
                    }
                }
            });
        }
        return builder.create();
    }
}
