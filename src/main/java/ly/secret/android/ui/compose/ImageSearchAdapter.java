/*
 * Feeds a grid from the shared SecretCache.images list. Count and items read that list on every
 * call, so the adapter holds no copy and shows whatever the list holds at the moment it is asked.
 * getView recycles rows through a holder kept in each row's tag, then loads the item's thumbnail
 * URL through Glide using SecretModelLoader.
 */
package ly.secret.android.ui.compose;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import ly.secret.android.china.R;
import ly.secret.android.imageloading.loader.model.SecretModelLoader;
import ly.secret.android.model.Image;
import ly.secret.android.model.SecretCache;

/**
 * The image search grid: a thumbnail for each image in SecretCache.images.
 */
public class ImageSearchAdapter extends BaseAdapter {
    private final Context context;

    public ImageSearchAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return SecretCache.images.size();
    }

    @Override
    public Object getItem(int position) {
        return SecretCache.images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids follow the list order and are not tied to a
        // particular image.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageSearchResultViewHolder holder;
        // A row is inflated only when the grid has none to recycle; storing the holder as the tag
        // lets recycled rows skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.image_search_result_item,
                    parent, false);
            holder = new ImageSearchResultViewHolder();
            holder.thumbnail = (ImageView) convertView.findViewById(R.id.image_result_thumbnail);
            convertView.setTag(holder);
        } else {
            holder = (ImageSearchResultViewHolder) convertView.getTag();
        }
        holder.image = (Image) getItem(position);
        // Glide loading into an ImageView replaces any request still pending for it, so a recycled
        // row does not end up showing its previous item's thumbnail.
        Glide.with(context).using(new SecretModelLoader(context)).load(holder.image.thumbnailUrl)
                .into(holder.thumbnail);
        return convertView;
    }

    public static class ImageSearchResultViewHolder {
        public Image image;
        public ImageView thumbnail;
    }
}
