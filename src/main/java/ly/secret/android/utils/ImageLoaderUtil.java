/*
 * Wraps Universal Image Loader's singleton and initializes it with the default configuration on
 * first use. It also shares one lazily built set of display options and hands blur on to
 * ImageEffects.
 */
package ly.secret.android.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ly.secret.android.ui.feed.ImageEffects;

/**
 * The image loader of the chat screens, its display options and a blur.
 */
public class ImageLoaderUtil {
    private static DisplayImageOptions displayOptions;

    /** The loader, set up on first use. */
    public static ImageLoader getImageLoader(Context context) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            // Guarded by isInited so that repeated calls keep the first configuration; the
            // application context lets the loader outlive any activity.
            loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
        return loader;
    }

    /** Images are kept in memory and on disk. */
    public static synchronized DisplayImageOptions getDisplayOptions() {
        // Built once under the class lock, so every caller gets the same options object.
        if (displayOptions == null) {
            displayOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }
        return displayOptions;
    }

    /**
     * A new bitmap, the source blurred by a box blur of the given radius (ImageEffects' blur).
     */
    public static Bitmap blur(Bitmap src, int radius) {
        // The int radius widens to float, which blur rounds back, so radius 5 averages 5 pixels on
        // each side.
        return ImageEffects.getInstance(null).blur(src, radius);
    }
}
