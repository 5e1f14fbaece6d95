/*
 * Wraps AlertDialog.Builder so callers pass View.OnClickListeners instead of DialogInterface
 * listeners. One shared listener serves both buttons and picks the callback by which.
 */
package ly.secret.android.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Two-button dialogs.
 */
public class DialogUtils {

    /**
     * A dialog with a title, a message and two buttons. A click on a button dismisses the dialog and
     * then runs that button's listener, if any, with the button.
     */
    public static Dialog createDialog(Context context, String title, String message,
            String positiveText, String negativeText, final View.OnClickListener onPositive,
            final View.OnClickListener onNegative, boolean cancelable) {
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any button other than the positive one, here only the negative, goes to
                // onNegative.
                View.OnClickListener listener =
                        which == DialogInterface.BUTTON_POSITIVE ? onPositive : onNegative;
                if (listener != null) {
                    // getButton(which) hands the listener the actual Button view as its View
                    // argument.
                    listener.onClick(((AlertDialog) dialog).getButton(which));
                }
            }
        };
        // With cancelable false, the back key does not close the dialog, so only the buttons do.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, click)
                .setNegativeButton(negativeText, click)
                .setCancelable(cancelable)
                .create();
    }
}
