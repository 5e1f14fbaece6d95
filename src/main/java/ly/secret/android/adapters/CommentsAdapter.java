/*
 * Backs a ListView of one post's comments. setPost copies the post's comments into the adapter's
 * own list and addComment appends one. The listener from getUpdatesListener refills the list from
 * SecretCache whenever votes or comments change. Each change calls notifyDataSetChanged so the
 * list rebinds. getView reuses rows through CommentsAdapter$CommentsViewHolder and hands like,
 * unlike and delete taps to AppController.
 */
package ly.secret.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.bumptech.glide.Glide;
import com.facebook.rebound.SpringSystem;

import java.util.ArrayList;
import java.util.List;

import ly.secret.android.AppController;
import ly.secret.android.china.R;
import ly.secret.android.model.LocalDataUpdatesListener;
import ly.secret.android.model.SecretCache;
import ly.secret.android.model.SecretComment;
import ly.secret.android.model.SecretPost;
import ly.secret.android.utils.SizeUtils;
import ly.secret.android.utils.Util;

/**
 * The comments of the post in the lightbox. It holds its own copy of the post's list: the cache
 * adds a new comment to the post's list before telling the lightbox, which then adds it here.
 * A row's actions like or unlike the comment, and delete it when it is the user's own.
 */
public class CommentsAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * One spring system shared by every row's highlight spring.
     */
    private final SpringSystem springSystem = SpringSystem.create();
    /**
     * A list of its own, so adding or clearing here leaves the post's list unchanged.
     */
    private final List<SecretComment> comments = new ArrayList<SecretComment>();
    private SecretPost post;

    private final LocalDataUpdatesListener updatesListener = new LocalDataUpdatesListener() {
        @Override
        public void onVotesUpdated() {
            reload();
        }

        @Override
        public void onCommentsUpdated() {
            reload();
        }
    };

    public CommentsAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setPost(SecretPost post) {
        this.post = post;
        comments.clear();
        // A post whose comment list is null gives an empty adapter.
        if (post.comments != null) {
            comments.addAll(post.comments);
        }
        notifyDataSetChanged();
    }

    public void addComment(SecretComment comment) {
        // Appends without checking for a duplicate, so each new comment must be added only once.
        comments.add(comment);
        notifyDataSetChanged();
    }

    public LocalDataUpdatesListener getUpdatesListener() {
        return updatesListener;
    }

    private void reload() {
        // Before setPost there is no post, so updates are ignored; a null cache entry empties the
        // list.
        if (post != null) {
            comments.clear();
            List<SecretComment> cached = SecretCache.getComments(post.id);
            if (cached != null) {
                comments.addAll(cached);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return comments.size();
    }

    @Override
    public SecretComment getItem(int position) {
        return comments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id does not follow its comment when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CommentsAdapter$CommentsViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.comment_row, parent, false);
            holder = new CommentsAdapter$CommentsViewHolder(convertView, springSystem);
            convertView.setTag(holder);
        } else {
            holder = (CommentsAdapter$CommentsViewHolder) convertView.getTag();
        }
        final SecretComment comment = getItem(position);
        holder.comment = comment;
        // Assumes the adapter sits in a ListView; any other parent fails this cast.
        holder.parent = (ListView) parent;
        // A recycled row may still be slid open for another comment. So the highlight is cleared,
        // the spring is snapped to 0 at rest and the front layer is put back before binding.
        holder.highlighted = false;
        holder.highlightSpring.setCurrentValue(0).setAtRest();
        holder.frontView.setTranslationX(0);

        holder.textView.setText(comment.comment);
        // A count of zero or less shows nothing rather than 0.
        holder.likeCountView.setText(comment.likeCount > 0 ? String.valueOf(comment.likeCount) : "");
        bindAvatar(holder, comment);

        holder.likeButton.setText(comment.liked ? R.string.comment_unlike : R.string.comment_like);
        // The listener is set again on every bind so it captures this row's comment. comment.liked
        // is read at tap time, not at bind, so the choice follows the comment's state when tapped.
        holder.likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController appController = AppController.getInstance(context);
                if (comment.liked) {
                    appController.unlikeComment(comment.secretId, comment);
                } else {
                    appController.likeComment(comment.secretId, comment);
                }
            }
        });
        // Only the comment's owner sees the delete action.
        holder.deleteButton.setVisibility(comment.owner ? View.VISIBLE : View.GONE);
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppController.getInstance(context).removeComment(comment.secretId, comment);
            }
        });
        return convertView;
    }

    /**
     * The post's author gets a white crown on a blue circle; others their symbol tinted with
     * their colour on a light circle of it.
     */
    private void bindAvatar(CommentsAdapter$CommentsViewHolder holder, SecretComment comment) {
        // mutate() gives this row its own drawable state, so the colour filter set below doesn't
        // tint other rows that share the resource.
        Drawable circle = context.getResources().getDrawable(R.drawable.avatar_circle).mutate();
        if (comment.author) {
            holder.avatarView.setColorFilter(Color.WHITE);
            // Cancels any image load still pending for this recycled view, so it can't replace the
            // crown afterwards.
            Glide.clear(holder.avatarView);
            holder.avatarView.setImageResource(R.drawable.ic_avatar_crown);
            circle.setColorFilter(Color.rgb(0x58, 0xb6, 0xe1), PorterDuff.Mode.SRC_ATOP);
        } else {
            int r = comment.avatarColorR, g = comment.avatarColorG, b = comment.avatarColorB;
            holder.avatarView.setColorFilter(Color.rgb(r, g, b));
            Glide.with(context.getApplicationContext())
                    .load(SizeUtils.resolveImageUrl(context, comment.avatarSymbolUrl))
                    .into(holder.avatarView);
            // Alpha 0x40, 64 of 255, gives the faint circle in the comment's own colour.
            circle.setColorFilter(Color.argb(0x40, r, g, b), PorterDuff.Mode.SRC_ATOP);
        }
        Util.setBackgroundDrawable(holder.avatarView, circle);
    }
}
