/*
 * Static helpers that move one post's menu layer and big heart in response to gestures, each
 * working only on the PostViewHolder passed in. The menu's position lives in swipeView's
 * translationX, which isMenuClosed reads back. Heart progress lives in heartActionView's alpha,
 * which finishHeartSwipe reads back. Most visual changes stamp vh.frameTimestamp, and the flags on
 * vh.item record which gesture is running.
 */
package ly.secret.android.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import ly.secret.android.AppController;
import ly.secret.android.china.R;
import ly.secret.android.model.SecretCache;
import ly.secret.android.model.SecretPost;
import ly.secret.android.ui.MainActivity;
import ly.secret.android.ui.feed.InteractionType;
import ly.secret.android.utils.SecretAnimUtil;

/**
 * The post's menu and heart gestures. The menu layer (swipeView) is closed at a translation of the
 * screen width, off the right edge, and open at 0. The heart action is the big heart over the
 * post: hearting likes the post in the cache and on the server.
 */
public class PostViewHelper {

    /**
     * Milliseconds, for every menu and heart animation.
     */
    private static final long DURATION = 200;

    private static float closedX(PostViewHolder vh) {
        return vh.swipeView.getResources().getDisplayMetrics().widthPixels;
    }

    private static boolean isMenuClosed(PostViewHolder vh) {
        // Uses >= so a layer pushed past the edge still counts as closed.
        return ViewHelper.getTranslationX(vh.swipeView) >= closedX(vh);
    }

    private static void animateMenu(PostViewHolder vh, float x) {
        vh.frameTimestamp = SystemClock.uptimeMillis();
        ViewPropertyAnimator.animate(vh.swipeView).translationX(x).setDuration(DURATION).start();
    }

    public static void toggleMenu(PostViewHolder vh, Context context) {
        // A layer anywhere short of the edge, even in the middle of a slide, counts as open and is
        // closed.
        if (isMenuClosed(vh)) {
            animateMenu(vh, 0f);
        } else {
            closeMenu(vh, context);
        }
    }

    public static void closeMenu(PostViewHolder vh, Context context) {
        animateMenu(vh, closedX(vh));
        if (vh.item != null) {
            vh.item.menuSwipeActive = false;
        }
    }

    /**
     * A left swipe has begun: the menu comes in from where the finger has pulled it (startX - x
     * from the right edge) and slides open.
     */
    public static void startMenuSwipe(Resources resources, PostViewHolder vh, int x, int startX) {
        float width = resources.getDisplayMetrics().widthPixels;
        // For example, with width 1080, startX 900 and x 700, the layer starts at 880, 200 px in.
        // A pull longer than the width clamps to 0.
        ViewHelper.setTranslationX(vh.swipeView, Math.max(0f, width - (startX - x)));
        animateMenu(vh, 0f);
    }

    /** The shown menu follows a finger moving right from startX. */
    public static void moveMenuSwipe(PostViewHolder vh, int x, int startX) {
        vh.frameTimestamp = SystemClock.uptimeMillis();
        // Clamped between 0 and the screen width: moving 300 px right of startX puts the layer at
        // 300, and moving left keeps it at 0.
        ViewHelper.setTranslationX(vh.swipeView, Math.min(closedX(vh), Math.max(0f, x - startX)));
        if (vh.item != null) {
            vh.item.menuSwipeActive = true;
        }
    }

    /**
     * Shows the big heart and likes the post: in the cache (which tells the listeners) and on the
     * server (request 3).
     */
    public static void openHeartAction(PostViewHolder vh, Context context) {
        vh.frameTimestamp = SystemClock.uptimeMillis();
        // Made visible before the fade, since changing alpha alone doesn't show a hidden view.
        vh.heartActionView.setVisibility(View.VISIBLE);
        ViewPropertyAnimator.animate(vh.heartActionView).alpha(1f).setDuration(DURATION).start();
        // An already liked post, or one that isn't a SecretPost, only shows the heart, so a second
        // heart sends no second like.
        if (vh.item != null && vh.item.post instanceof SecretPost && !vh.item.post.liked) {
            SecretPost post = (SecretPost) vh.item.post;
            SecretCache.likePost(post);
            AppController.getInstance(context).lovePost(post);
            // Runs after the cache update so the icon and counts show the new like.
            bindCounts(vh);
        }
    }

    public static void closeHeartAction(PostViewHolder vh, Context context) {
        vh.frameTimestamp = SystemClock.uptimeMillis();
        ViewPropertyAnimator.animate(vh.heartActionView).alpha(0f).setDuration(DURATION).start();
    }

    /** Puts the post's transient visuals back at rest: menu closed, heart hidden, no overlay. */
    public static void refreshPostView(PostViewHolder vh) {
        // Set directly rather than animated, so a rebound row is at rest at once.
        ViewHelper.setTranslationX(vh.swipeView, closedX(vh));
        SecretAnimUtil.setAlpha(vh.heartActionView, 0f);
        SecretAnimUtil.setAlpha(vh.commentOverlay, 0f);
        if (vh.item != null) {
            vh.item.heartSwipeActive = false;
            vh.item.menuSwipeActive = false;
        }
    }

    /**
     * Ends a heart drag: dragged half the width or more, it hearts the post through the
     * listener; otherwise the heart fades out.
     */
    public static void finishHeartSwipe(Context context, PostViewHolder vh, MainActivity listener,
                                        long frameTimestamp) {
        vh.item.heartSwipeActive = false;
        // Alpha reaches 1 only when dragHeart's progress did, that is, after a drag of half the
        // width. If the listener returns true the heart stays shown; otherwise it fades.
        if (ViewHelper.getAlpha(vh.heartActionView) >= 1f
                && listener.onInteraction(vh, InteractionType.Heart)) {
            return;
        }
        closeHeartAction(vh, context);
    }

    /** A fast heart swipe hearts the post at once when it can take a heart. */
    public static void flingHeart(Context context, PostViewHolder vh, int startX, float velocity) {
        vh.item.heartSwipeActive = false;
        // A post that can't take a heart, such as one already liked, gets the fade-out instead.
        if (vh.canHeart()) {
            openHeartAction(vh, context);
        } else {
            closeHeartAction(vh, context);
        }
    }

    /** The big heart fades in as the finger moves right from startX, fully at half the width. */
    public static void dragHeart(Context context, PostViewHolder vh, int x, int startX) {
        vh.item.heartSwipeActive = true;
        vh.frameTimestamp = SystemClock.uptimeMillis();
        vh.heartActionView.setVisibility(View.VISIBLE);
        // For example, with width 1080, a 270 px drag gives 0.5 and a drag of 540 px or more gives
        // 1; a leftward drag is negative and clamps to 0.
        float progress = (x - startX) / (closedX(vh) / 2f);
        SecretAnimUtil.setAlpha(vh.heartActionView, Math.max(0f, Math.min(1f, progress)));
    }

    /** Shows the post's heart state and counts. */
    public static void bindCounts(PostViewHolder vh) {
        // Needs vh.item set and holding a SecretPost, or this lookup or cast fails.
        SecretPost post = (SecretPost) vh.item.post;
        vh.heartIcon.setImageResource(post.liked ? R.drawable.ic_heart_fill
                : R.drawable.ic_heart);
        vh.heartCountView.setText(String.valueOf(post.getLikeCount()));
        vh.commentCountView.setText(String.valueOf(post.getCommentCount()));
    }
}
