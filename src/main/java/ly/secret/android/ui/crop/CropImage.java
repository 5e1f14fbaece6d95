/*
 * Decodes the image once in onCreate, subsampled toward the requested output size, and keeps that
 * bitmap for the Save click. onClick then cuts a centred area, optionally rescales it and
 * overwrites the source file, so the caller reads the result from the same path it passed in.
 */
package ly.secret.android.ui.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;

import ly.secret.android.china.R;
import ly.secret.android.utils.Log;

/**
 * Crops the image at the extra "image-path": Save keeps the largest centred area of the ratio
 * aspectX:aspectY, scales it to outputX × outputY (larger only with scaleUpIfNeeded), writes it
 * as a JPEG back to image-path and returns RESULT_OK with "image-path". Cancel returns
 * RESULT_CANCELED.
 */
public class CropImage extends Activity implements View.OnClickListener {
    private String path;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image);
        path = getIntent().getStringExtra("image-path");
        // outputX and outputY serve twice: here as the lower bound for subsampling, and in onClick
        // as the scale target.
        bitmap = decode(path, getIntent().getIntExtra("outputX", 0),
                getIntent().getIntExtra("outputY", 0));
        // decodeFile returns null for a missing or undecodable file; the caller then gets
        // RESULT_CANCELED without the screen ever showing.
        if (bitmap == null) {
            Log.e("CropImage", "cannot decode " + path);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(bitmap);
        findViewById(R.id.crop_save).setOnClickListener(this);
        findViewById(R.id.crop_cancel).setOnClickListener(this);
    }

    /**
     * Decodes subsampled by the largest power of two that keeps both sides at least w × h.
     */
    private static Bitmap decode(String path, int w, int h) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight and allocates no pixels, so the size is
        // known before choosing inSampleSize.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // A 4000 × 3000 file with w = h = 500 goes 1 → 2 (2000, 1500 fit) → 4 (1000, 750 fit) and
        // stops, because 3000 / 8 = 375 is under 500; the bitmap is decoded at 1000 × 750.
        while (options.outWidth / (options.inSampleSize * 2) >= w
                && options.outHeight / (options.inSampleSize * 2) >= h) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.crop_cancel) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent in = getIntent();
        int aspectX = in.getIntExtra("aspectX", 0);
        int aspectY = in.getIntExtra("aspectY", 0);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int cropW = w;
        int cropH = h;
        // Unless both ratio parts are positive, the whole bitmap is kept.
        if (aspectX > 0 && aspectY > 0) {
            // The widest area of the ratio that fits: 400 × 300 at 1:1 keeps 300 × 300.
            cropW = Math.min(w, h * aspectX / aspectY);
            // Integer division floors: 1000 × 1000 at 16:9 gives cropW = min(1000, 1777) = 1000
            // and cropH = 1000 × 9 / 16 = 562.
            cropH = cropW * aspectY / aspectX;
        }
        // Cut first, then scale, so that no pixel from outside the area blends in at its edges.
        Bitmap cropped = Bitmap.createBitmap(bitmap, (w - cropW) / 2, (h - cropH) / 2, cropW,
                cropH);
        int outputX = in.getIntExtra("outputX", 0);
        int outputY = in.getIntExtra("outputY", 0);
        // Only the width is compared: with cropW 300 and outputX 600 and no scaleUpIfNeeded, the
        // 300-wide cut is saved unscaled, and outputY never decides whether scaling happens.
        if (outputX > 0 && outputY > 0
                && (outputX < cropW || in.getBooleanExtra("scaleUpIfNeeded", false))) {
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }
        try {
            // Writes over the file that was read, at JPEG quality 100.
            FileOutputStream out = new FileOutputStream(path);
            cropped.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (IOException e) {
            Log.e("CropImage", "cannot write " + path, e);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra("image-path", path));
        finish();
    }
}
