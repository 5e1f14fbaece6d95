/*
 * Links the lightbox's post card to the scrolling of the comment list. onScroll reads where the
 * header row is, moves the post view up at half the scroll distance, and maps the header's bottom
 * edge onto a fade amount. setParallaxOffset applies that amount as the overlay's alpha, and its
 * inverse as the alpha of the post's header, heart, comments, time, location and menu views. Both
 * values are cached so restoreScrollPosition can apply them again after Lightbox rebinds the
 * holder. onScroll also changes which layer is in front once the header scrolls past the top
 * padding.
 */
package ly.secret.android.ui.feed;

import android.graphics.Color;
import android.widget.AbsListView;

import com.facebook.rebound.SpringUtil;
import com.nineoldandroids.view.ViewHelper;

import ly.secret.android.adapters.PostViewHelper;
import ly.secret.android.utils.SecretAnimUtil;

public class Lightbox$LightboxParallaxListener implements AbsListView.OnScrollListener {

    /**
     * The last values applied to the views, kept so restoreScrollPosition can apply them again
     * after a rebind resets the views.
     */
    private int scrollOffset;
    private float parallaxOffset;

    /**
     * Set once the details have been raised, so later scroll events skip the bringToFront calls
     * until the post view is raised again.
     */
    private boolean detailsInFront;

    final Lightbox outer;

    public Lightbox$LightboxParallaxListener(Lightbox lightbox) {
        outer = lightbox;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A scroll that starts while the swipe view is at rest, with zero X translation, marks the
        // post menu pending and toggles it through setPendingPost.
        if (scrollState != SCROLL_STATE_IDLE) {
            if (outer.modalHolder.swipeView != null && ViewHelper.getTranslationX(outer.modalHolder.swipeView) == 0) {
                outer.setPendingPost(outer.modalHolder);
            }
        }

        // When scrolling stops, the side menu is told about it along with the comment list.
        if (scrollState == SCROLL_STATE_IDLE) {
            outer.activity.getSideMenu().onListScrollStopped(outer.activity, outer.commentList);
        }
    }

    public void resetPostAlpha() {
        // The post view is refreshed only for a hydrated post; the background is reset either way.
        if (outer.modalHolder.item.post != null && outer.modalHolder.item.post.isHydrated()) {
            PostViewHelper.refreshPostView(outer.modalHolder);
        }

        SecretAnimUtil.setAlpha(outer.modalHolder.backgroundView, 1f);
        outer.modalHolder.backgroundView.setBackgroundColor(Color.TRANSPARENT);
    }

    public void restoreScrollPosition() {
        setParallaxOffset(parallaxOffset);
        setScrollOffset(scrollOffset);
    }

    final int getHeaderOffset() {
        // Returns half the header height, negated, since layoutForSize makes the header
        // screenWidth - commentPadding tall. With 1080 and 40 the header is 1040 and this returns
        // -520.
        return -(outer.screenWidth - outer.commentPadding) / 2;
    }

    @Override
    public void onScroll(final AbsListView listView, final int firstVisibleItem,
                         final int visibleItemCount, int totalItemCount) {
        // Positions are only read while the header row, at position 0, is on screen and the input
        // is unfocused. Otherwise the last offsets stay, including those set by onCommentFocused.
        if (outer.modalHolder.postView == null
                || visibleItemCount == 0
                || firstVisibleItem != 0
                || outer.isCommentFocused()) {
            return;
        }

        // Bottom minus height is the header's top, so this value turns negative once the header
        // has scrolled above the top padding.
        int totalScrollAmount =
                (outer.commentHeader.getBottom() - outer.commentHeader.getHeight() - outer.commentPadding);
        // Row 0 is the header here. Halving its offset moves the post at half the list's speed: a
        // top of -200 with padding 40 gives -240, so the post moves by -120.
        int offscreenAmount =
                (outer.commentList.getChildAt(0).getTop() - outer.commentPadding);
        //Offset is 1/2 this.
        int newOffset = (offscreenAmount / 2);

        // A linear map of the header bottom from the range screenWidth..0 onto
        // minParallax..maxParallax. With a width of 1080, a bottom of 1080 gives 0, 540 gives 0.5
        // and 0 gives 1.
        float newParallaxAmount = (float) SpringUtil.mapValueFromRangeToRange(
                outer.commentHeader.getBottom(), outer.screenWidth, 0d, Lightbox.minParallax, Lightbox.maxParallax);

        if (totalScrollAmount < 0 || outer.isCommentFocused()) {
            // The list is raised, then the close icon, then the details, so the details end on top
            // with the close icon above the list.
            if (!detailsInFront) {
                //Change what's in front of what.
                outer.commentList.bringToFront();
                outer.closeIcon.bringToFront();
                outer.detailsView.bringToFront();
                outer.postDetails.invalidate();
                detailsInFront = true;
            }
            outer.commentScrolling = true;
        } else {
            // While the header is still in view, the post view and the close icon go back in front
            // on every scroll event.
            outer.modalHolder.postView.bringToFront();
            outer.closeIcon.bringToFront();
            outer.commentScrolling = false;
            detailsInFront = false;
        }

        setScrollOffset(newOffset);
        setParallaxOffset(newParallaxAmount);
    }

    public void setScrollOffset(int scrollOffset) {
        this.scrollOffset = scrollOffset;

        // The offset is stored even when there is no post view yet, so a later restore can apply
        // it.
        if (outer.modalHolder.postView != null)
            ViewHelper.setTranslationY(outer.modalHolder.postView, this.scrollOffset);
    }

    public void setParallaxOffset(float parallaxOffset) {
        this.parallaxOffset = parallaxOffset;

        if (outer.modalHolder != null) {
            if (outer.modalHolder.overlayView != null) {
                SecretAnimUtil.setAlpha(outer.modalHolder.overlayView, this.parallaxOffset);
            }
            // The post's own chrome fades out as the overlay fades in; the two alphas always sum
            // to 1.
            SecretAnimUtil.setAlpha(outer.modalHolder.headerView, 1 - this.parallaxOffset);
            SecretAnimUtil.setAlpha(outer.modalHolder.heartView, 1 - this.parallaxOffset);
            SecretAnimUtil.setAlpha(outer.modalHolder.commentsView, 1 - this.parallaxOffset);

            SecretAnimUtil.setAlpha(outer.modalHolder.timeView, 1 - this.parallaxOffset);
            SecretAnimUtil.setAlpha(outer.modalHolder.locationView, 1 - this.parallaxOffset);
            SecretAnimUtil.setAlpha(outer.modalHolder.menuView, 1 - this.parallaxOffset);
        }
    }
}
