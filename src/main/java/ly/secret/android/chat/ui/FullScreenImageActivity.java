/*
 * Builds its view in code, without a layout file: one ImageView filling the screen, which
 * ImageLoaderUtil's loader fills asynchronously using its shared display options.
 */
package ly.secret.android.chat.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import ly.secret.android.utils.ImageLoaderUtil;

/**
 * Shows the image at the "url" extra over the whole screen.
 */
public class FullScreenImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        // FIT_CENTER scales the whole image into the screen and keeps its proportions, so the
        // space left over shows the black background.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(imageView);
        ImageLoaderUtil.getImageLoader(this).displayImage(getIntent().getStringExtra("url"),
                imageView, ImageLoaderUtil.getDisplayOptions());
    }
}
