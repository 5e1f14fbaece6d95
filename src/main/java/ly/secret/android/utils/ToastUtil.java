/*
 * A single process-wide ToastUtil remembers the last toast, so that show can cancel it before
 * making the next one.
 */
package ly.secret.android.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short toasts, one at a time: a new one replaces the one on screen.
 */
public class ToastUtil {
    private static ToastUtil instance;
    private Toast toast;

    public static synchronized ToastUtil getInstance() {
        if (instance == null) {
            instance = new ToastUtil();
        }
        return instance;
    }

    public void show(Context context, String text) {
        if (toast != null) {
            toast.cancel();
        }
        // The application context keeps this long-lived singleton from holding an Activity. As
        // with any Toast, call it on a thread with a Looper.
        toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }
}
