/*
 * File helpers built on BitmapFactory and Bitmap.compress; loading decodes at full size with no
 * subsampling.
 */
package ly.secret.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves and loads bitmaps as files.
 */
public class ImgUtil {

    /**
     * The bitmap in the file at path, or null when there is none or it cannot be decoded.
     */
    public static Bitmap loadBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Writes the bitmap as a JPEG to path, replacing the file; a failure is only logged.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            // Quality 100 is the JPEG maximum; any alpha is lost, since JPEG stores none.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            Log.e("ImgUtil", "cannot save " + path, e);
        }
    }
}
