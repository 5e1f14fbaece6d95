/*
 * newInstance resolves both texts at once and stores them in the arguments, and onCreateDialog
 * only reads them back. A recreated dialog therefore shows the same texts, even if S receives
 * newer server strings in the meantime.
 */
package ly.secret.android.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ly.secret.android.utils.S;

/**
 * An information dialog: a title, a message and an OK button that closes it. The texts are
 * string resources, taken through S so the server can override them.
 */
public class CustomDialogFragment extends DialogFragment {

    public static CustomDialogFragment newInstance(Context ctx, int titleResId, int messageResId) {
        CustomDialogFragment fragment = new CustomDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", S.getInstance(ctx).getString(titleResId));
        args.putString("message", S.getInstance(ctx).getString(messageResId));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
