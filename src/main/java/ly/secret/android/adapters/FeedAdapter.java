/*
 * Supplies the main screen's feed list. Its item list is replaced only inside
 * notifyDataSetChanged, so the list stays empty until the first call. getView sends posts to
 * getPostView, which binds a square post row through the activity's post binder and may schedule a
 * coachmark. Pending posts and promos are drawn in a shared text row.
 */
package ly.secret.android.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ly.secret.android.china.R;
import ly.secret.android.model.PendingSecretPost;
import ly.secret.android.model.Promo;
import ly.secret.android.model.SecretCache;
import ly.secret.android.model.SecretPost;
import ly.secret.android.model.TypeableModel;
import ly.secret.android.ui.MainActivity;
import ly.secret.android.ui.coachmarks.Coachmarks;

/**
 * The rows of the feed the main screen shows: the items of SecretCache's section for that feed
 * (1 friends, with the pending posts at the top; 2 explore), taken again on every
 * notifyDataSetChanged. The view type is the item's getType: 1 a post, 2 a pending post, 4 to
 * 13 a promo.
 */
public class FeedAdapter extends BaseAdapter {
    private final MainActivity activity;
    private final LayoutInflater inflater;
    private List<Object> items = new ArrayList<Object>();

    public FeedAdapter(MainActivity activity) {
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    @Override
    public void notifyDataSetChanged() {
        // Fetched before super notifies, so getCount and getView see the new list when the
        // ListView rebinds.
        items = SecretCache.getSectionItems(activity.getFeedPosition());
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must be larger than the highest type, 13, since the ListView requires every view type to
        // lie between 0 and getViewTypeCount() - 1.
        return 14;
    }

    @Override
    public int getItemViewType(int position) {
        // Every item must implement TypeableModel, or this cast throws.
        return ((TypeableModel) items.get(position)).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);
        if (item instanceof SecretPost) {
            return getPostView((SecretPost) item, convertView, (ListView) parent);
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.feed_text_row, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(R.id.feed_row_text);
        TextView label = (TextView) convertView.findViewById(R.id.feed_row_label);
        // Pending posts and promos share the text row; the label is set on every bind because a
        // recycled row keeps its old text.
        if (item instanceof PendingSecretPost) {
            text.setText(((PendingSecretPost) item).message);
            label.setText(R.string.feed_pending);
        } else {
            // Anything that is neither a post nor a pending post is taken to be a Promo.
            text.setText(((Promo) item).arguments.text);
            label.setText("");
        }
        return convertView;
    }

    private View getPostView(final SecretPost post, View convertView, ListView parent) {
        final PostViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.post_view, parent, false);
            vh = new PostViewHolder(convertView);
            convertView.setTag(vh);
        } else {
            vh = (PostViewHolder) convertView.getTag();
        }
        final Coachmarks coachmarks = Coachmarks.getInstance(activity, parent, this);
        // A recycled row takes its coachmark away with it.
        if (vh.coachmarkShown) {
            coachmarks.hide(vh);
        }
        // The post is a square as wide as the screen.
        convertView.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT,
                activity.getResources().getDisplayMetrics().widthPixels));
        // A new PostListItem on every bind, so gesture flags left by the row's previous post start
        // over as false.
        vh.item = new PostListItem(post);
        activity.getPostBinder().bind(vh, false);

        final Coachmarks.CoachmarkType type = coachmarkFor(coachmarks, post);
        // Checked here and again in the runnable, since another coachmark may appear before the
        // runnable runs.
        if (type != null && !activity.coachmarkShowing) {
            // After layout, so the coachmark can measure the post's views.
            convertView.post(new Runnable() {
                @Override
                public void run() {
                    // vh.item.post == post confirms the row wasn't rebound to another post in the
                    // meantime; no coachmark is shown over an open lightbox.
                    if (!activity.coachmarkShowing && vh.item.post == post
                            && !activity.getLightbox().isVisible()) {
                        coachmarks.showForPost(type, vh, post);
                    }
                }
            });
        }
        return convertView;
    }

    /** The coachmark a post suits: poll for a poll, else the heart, then the menu. */
    private Coachmarks.CoachmarkType coachmarkFor(Coachmarks coachmarks, SecretPost post) {
        // A poll post gets only the poll coachmark or none, never heart or menu. For example, when
        // shouldShow(POLL) is false a poll post returns null even if shouldShow(HEART) is true.
        if (post.pollType == 1) {
            return coachmarks.shouldShow(Coachmarks.CoachmarkType.POLL)
                    ? Coachmarks.CoachmarkType.POLL : null;
        }
        if (coachmarks.shouldShow(Coachmarks.CoachmarkType.HEART)) {
            return Coachmarks.CoachmarkType.HEART;
        }
        if (coachmarks.shouldShow(Coachmarks.CoachmarkType.MENU)) {
            return Coachmarks.CoachmarkType.MENU;
        }
        return null;
    }
}
