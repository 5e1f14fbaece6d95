/*
 * Static helpers for scaling dp by screen width, converting dp to pixels with the display density,
 * and resolving server image paths against SecretSoul's API base URL.
 */
package ly.secret.android.utils;

import android.content.Context;

import ly.secret.android.net.SecretSoul;

/**
 * Converts sizes and picks image URLs for the screen density.
 */
public class SizeUtils {

    /**
     * A size in dp chosen for a 320 dp wide screen, scaled to a screen screenWidthDp wide.
     */
    public static float scaleToScreenWidth(int baseSizeDp, int screenWidthDp) {
        // The int product comes before the float division: 16 dp on a 360 dp screen gives 16 * 360
        // / 320 = 18.0.
        return baseSizeDp * screenWidthDp / 320f;
    }

    public static int dpToPx(Context context, int dp) {
        // The result rounds to the nearest pixel, so 5 dp at density 1.5 is 7.5, which becomes 8.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The URL to load for an avatar symbol or other server image. Server URLs are absolute or
     * relative to the API server; relative ones are resolved against its base URL.
     */
    public static String resolveImageUrl(Context context, String url) {
        if (url == null || url.contains("://")) {
            return url;
        }
        // Exactly one slash goes between base and path, so "img/a.png" and "/img/a.png" both
        // become base + "/img/a.png".
        return SecretSoul.getApiBaseUrl() + (url.startsWith("/") ? "" : "/") + url;
    }
}
