/*
 * Finds the views of a post layout once, in the constructor, and keeps them as public fields.
 * FeedAdapter, the activity's post binder and PostViewHelper use those fields directly. Several
 * generic fields alias concrete views, so code written against the generic names acts on the
 * specific ones. item, frameTimestamp and coachmarkShown are set from outside after construction.
 */
package ly.secret.android.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ly.secret.android.china.R;

/**
 * The views of one post (layout post_view), in a feed row or in the lightbox. The root is the
 * FrameLayout postViewHolder: it is rootView and postView.
 */
public class PostViewHolder extends BasePostViewHolder {
    /**
     * Null until a binder sets it; FeedAdapter replaces it on every bind.
     */
    public PostListItem item;

    public View rootView;
    public View postView;
    /** The menu layer: it rests off the right edge and slides in over the post. */
    public View swipeView;
    public View commentOverlay;
    public ImageView backgroundView;
    public View overlayView;
    public View headerView;
    public View heartView;
    public View commentsView;
    /** Posts carry no time or place, so these stay null (SecretAnimUtil.setAlpha skips null). */
    public View timeView;
    public View locationView;
    public View menuView;

    public TextView messageView;
    public TextView deliveredLabelView;
    public ImageView heartIcon;
    public TextView heartCountView;
    public TextView commentCountView;
    /** The big heart shown while a post is hearted. */
    public ImageView heartActionView;
    public TextView menuFlagView;
    public TextView menuShareView;
    public TextView menuSubscriptionView;

    /** Time of the last frame of a heart or menu animation on this post. */
    public long frameTimestamp;
    /** Whether a coachmark sits on this post. */
    public boolean coachmarkShown;

    public PostViewHolder(View root) {
        rootView = root;
        postView = root;
        backgroundView = (ImageView) root.findViewById(R.id.post_background);
        overlayView = root.findViewById(R.id.post_overlay);
        commentOverlay = root.findViewById(R.id.post_comment_overlay);
        messageView = (TextView) root.findViewById(R.id.post_message);
        deliveredLabelView = (TextView) root.findViewById(R.id.deliveredLabelText);
        // headerView is the delivered label itself, so animating the header moves that label.
        headerView = deliveredLabelView;
        heartView = root.findViewById(R.id.post_heart);
        heartIcon = (ImageView) root.findViewById(R.id.heart_icon);
        heartCountView = (TextView) root.findViewById(R.id.post_heart_count);
        commentCountView = (TextView) root.findViewById(R.id.post_comment_count);
        // commentsView is the comment count itself, and menuView below is the flag icon.
        commentsView = commentCountView;
        menuView = root.findViewById(R.id.flagIcon);
        heartActionView = (ImageView) root.findViewById(R.id.post_heart_action);
        // Its resting off-screen translation is set by PostViewHelper.refreshPostView, not here.
        swipeView = root.findViewById(R.id.post_swipe);
        menuFlagView = (TextView) root.findViewById(R.id.post_menu_flag);
        menuShareView = (TextView) root.findViewById(R.id.post_menu_share);
        menuSubscriptionView = (TextView) root.findViewById(R.id.post_menu_subscription);
    }

    /** Whether the post may take a heart now: it is loaded and not hearted yet. */
    public boolean canHeart() {
        // False while item or its post is null, before the post is hydrated, and once it is liked.
        return item != null && item.post != null && item.post.isHydrated() && !item.post.liked;
    }
}
