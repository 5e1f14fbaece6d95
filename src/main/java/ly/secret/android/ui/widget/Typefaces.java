/*
 * Keeps Typeface objects in a static map keyed by asset path, so each font asset is read once per
 * process and later calls get the same object.
 */
package ly.secret.android.ui.widget;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/**
 * Typefaces from the app's assets, each loaded once and kept by its asset path.
 */
public class Typefaces {
    private static final HashMap<String, Typeface> cache = new HashMap<String, Typeface>();

    public static Typeface get(Context c, String assetPath) {
        // The lookup and the insert share one lock, so two threads asking for the same path cannot
        // both create it.
        synchronized (cache) {
            Typeface typeface = cache.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(c.getAssets(), assetPath);
                cache.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
