/*
 * Pixel effects that read a bitmap into an ARGB int array, transform the array and build a new
 * ARGB_8888 bitmap from it. blur runs boxBlur twice over the same array pair, first along rows and
 * then along columns; adjustBrightness scales the colour channels in one pass. A single shared
 * instance is handed out, and since it holds no fields, callers on different threads do not share
 * any working state.
 */
package ly.secret.android.ui.feed;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Effects on photos, computed on the pixels. Each returns a new bitmap and leaves its source as it
 * is, so effects can always be started again from the original.
 */
public class ImageEffects {
    private static ImageEffects instance;

    public static synchronized ImageEffects getInstance(Context context) {
        if (instance == null) {
            instance = new ImageEffects();
        }
        return instance;
    }

    /**
     * A box blur of the given radius in pixels (rounded), horizontal then vertical; each colour
     * channel and alpha is averaged over the pixels within the radius, clipped at the edges.
     */
    public Bitmap blur(Bitmap src, float radius) {
        int w = src.getWidth();
        int h = src.getHeight();
        // A radius of 2.6 becomes 3; a rounded radius of 0 or less returns an unblurred copy.
        int r = Math.round(radius);
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        if (r > 0) {
            int[] tmp = new int[w * h];
            // The row pass uses len w, h lines, step 1 and lineStep w; the column pass swaps these
            // and writes back into pixels, so tmp is only scratch space.
            boxBlur(pixels, tmp, w, h, r, 1, w);
            boxBlur(tmp, pixels, h, w, r, w, 1);
        }
        // The result is always ARGB_8888, whatever the source config was.
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Averages along lines of length len: pixel i of line l is in[l * lineStep + i * step].
     */
    private static void boxBlur(int[] in, int[] out, int len, int lines, int r, int step,
            int lineStep) {
        for (int l = 0; l < lines; l++) {
            int base = l * lineStep;
            long a = 0, red = 0, g = 0, b = 0;
            int count = 0;
            // The window [i - r, i + r] starts as [0, r - 1] and takes one pixel in each step.
            for (int i = 0; i < Math.min(r, len); i++) {
                int p = in[base + i * step];
                // >>> keeps alpha in 0..255; with >> an alpha of 128 or more would sign-extend to
                // a negative value.
                a += p >>> 24; red += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
                count++;
            }
            for (int i = 0; i < len; i++) {
                // With r = 1 and len = 4 the window is pixels 0–1, then 0–2, 1–3 and 2–3, so edge
                // pixels average fewer values and count never reaches zero.
                if (i + r < len) {
                    int p = in[base + (i + r) * step];
                    a += p >>> 24; red += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
                    count++;
                }
                if (i - r - 1 >= 0) {
                    int p = in[base + (i - r - 1) * step];
                    a -= p >>> 24; red -= (p >> 16) & 0xFF; g -= (p >> 8) & 0xFF; b -= p & 0xFF;
                    count--;
                }
                // Each average is at most 255, so every channel stays inside its own byte.
                out[base + i * step] = (int) (a / count) << 24 | (int) (red / count) << 16
                        | (int) (g / count) << 8 | (int) (b / count);
            }
        }
    }

    /**
     * Multiplies the red, green and blue of every pixel by factor (0 black, 1 unchanged); alpha
     * is kept.
     */
    public Bitmap adjustBrightness(Bitmap src, float factor) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // A factor above 1 brightens but is capped: 200 × 1.5 = 300 becomes 255.
            int red = Math.min(255, Math.round(((p >> 16) & 0xFF) * factor));
            int g = Math.min(255, Math.round(((p >> 8) & 0xFF) * factor));
            int b = Math.min(255, Math.round((p & 0xFF) * factor));
            // The alpha byte is copied unchanged from the source pixel.
            pixels[i] = (p & 0xFF000000) | red << 16 | g << 8 | b;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
