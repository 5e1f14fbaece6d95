/*
 * Decodes a bitmap resource in two passes: a bounds-only pass reads the image size, then a
 * power-of-two sample size is chosen and a second pass decodes the reduced bitmap.
 */
package ly.secret.android.imagepro;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes images no larger than needed.
 */
public class ImageResizer {

    /**
     * Decodes the resource subsampled by the largest power of two that keeps both sides at least
     * reqWidth × reqHeight. The cache argument is not used (callers pass null).
     */
    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth,
            int reqHeight, Object cache) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);

        int sampleSize = 1;
        // Doubles while the next halving still meets both targets. For example, 2000×1000 with
        // 300×300 requested: 1000×500 fits, so sampleSize becomes 2; 500×250 fails the height, so
        // it stays 2. An image smaller than requested keeps 1.
        while (options.outWidth / (sampleSize * 2) >= reqWidth
                && options.outHeight / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }
}
