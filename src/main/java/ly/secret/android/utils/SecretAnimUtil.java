/*
 * Thin view-animation helpers: alpha is set through nineoldandroids' ViewHelper, and canAnimate
 * tells callers whether the platform has native property animation.
 */
package ly.secret.android.utils;

import android.os.Build;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;

/**
 * Animation helpers over nineoldandroids.
 */
public class SecretAnimUtil {

    public static void setAlpha(View view, float alpha) {
        // A null view is ignored.
        if (view != null) {
            ViewHelper.setAlpha(view, alpha);
        }
    }

    /** Whether the platform animates view properties natively (API 11 and later). */
    public static boolean canAnimate() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
