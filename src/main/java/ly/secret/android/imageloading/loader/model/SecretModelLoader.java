/*
 * Plugs into Glide as a StreamModelLoader for string models: for each request it builds an
 * HttpUrlFetcher on a GlideUrl whose address SizeUtils.resolveImageUrl derives from the given
 * string.
 */
package ly.secret.android.imageloading.loader.model;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.HttpUrlFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.InputStream;

import ly.secret.android.utils.SizeUtils;

/**
 * Loads the app's server images for Glide: a URL relative to the API server is resolved against
 * its base URL, then fetched over HTTP.
 */
public class SecretModelLoader implements StreamModelLoader<String> {
    private final Context context;

    public SecretModelLoader(Context context) {
        this.context = context;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(String url, int width, int height) {
        // width and height are not used, so the same address is fetched whatever size Glide asks
        // for.
        return new HttpUrlFetcher(new GlideUrl(SizeUtils.resolveImageUrl(context, url)));
    }
}
