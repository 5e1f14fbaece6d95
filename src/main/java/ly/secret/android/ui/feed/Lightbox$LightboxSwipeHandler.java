/*
 * Turns horizontal swipes over the lightbox into post actions. Right swipes drag or fling the
 * heart, or move the menu swipe back; left swipes start the menu swipe or highlight a comment.
 * Release and cancel finish whichever swipe is active. SwipeDetector supplies startEvent and
 * currentEvent and calls these hooks, and each swipe hook returns whether it consumed the gesture.
 * Every effect goes through the owning Lightbox, whose pendingAction and pendingAltAction flags
 * these hooks read and set.
 */
package ly.secret.android.ui.feed;

import android.content.Context;

import com.nineoldandroids.view.ViewHelper;

import ly.secret.android.adapters.PostViewHelper;
import ly.secret.android.ui.SwipeDetector;
import ly.secret.android.utils.SecretAnimUtil;

class Lightbox$LightboxSwipeHandler extends SwipeDetector {
    final Lightbox outer;
    Context context;

    Lightbox$LightboxSwipeHandler(Lightbox lightbox, Context context) {
        super(context, 3f, 120f, 200f);
        outer = lightbox;
        this.context = context;
    }

    @Override
    protected void onSwipeRelease() {
        // On release, an active heart swipe is finished with the holder's frame timestamp. An
        // active menu swipe is ended by closing the menu and clearing pendingAction.
        if (outer.modalHolder != null && outer.modalHolder.item != null) {
            if (outer.modalHolder.item.heartSwipeActive) {
                long currentFrameTimeStamp = outer.modalHolder.frameTimestamp;
                PostViewHelper.finishHeartSwipe(outer.activity,
                        outer.modalHolder,
                        outer.activity,
                        currentFrameTimeStamp);
            }

            if (outer.modalHolder.item.menuSwipeActive) {
                outer.clearPostAction(outer.modalHolder, outer.activity);
            }
        }
    }

    @Override
    protected void onSwipeCancel() {
        // A cancel during a menu swipe goes to setPendingPost, which sets pendingAction and
        // toggles the menu.
        if (outer.modalHolder != null &&
                outer.modalHolder.item != null &&
                outer.modalHolder.item.menuSwipeActive) {
            outer.setPendingPost(outer.modalHolder);
        }
    }

    @Override
    protected boolean onSwipeRight() {
        boolean consumed = false;

        if (outer.isVisible()) {
            int commentPos = outer.getCommentPosition(currentEvent);
            // A positive index means a visible row after the first child; a right swipe over such
            // a row takes its highlight away.
            if (outer.getCommentPosition(currentEvent) > 0) {
                outer.setCommentHighlight(outer.getCommentsListView(),
                        outer.getCommentHolder(commentPos), false);
            }

            // The heart gesture runs only when the comments are not scrolling and the touch is not
            // on such a row. Otherwise the swipe is still consumed and has no effect.
            if (!(outer.isVisible() && outer.isCommentScrolling()) &&
                    outer.getCommentPosition(currentEvent) <= 0) {
                long duration = currentEvent.getEventTime() - startEvent.getEventTime();
                // The speed is in pixels per millisecond. For example, 360 px in 150 ms gives 2.4,
                // which is above the 1.8 fling threshold.
                float velocity = (currentEvent.getX() - startEvent.getX()) / duration;
                if (outer.modalHolder != null && outer.modalHolder.item != null && currentEvent != null) {
                    // Once the swipe view has moved at least the content root's width, the heart
                    // takes over: a fast swipe flings it and a slow one drags it. Before that,
                    // animatePostPosition moves the menu swipe and clears pendingAction.
                    if (ViewHelper.getTranslationX(outer.modalHolder.swipeView) >= outer.activity.getContentRoot()
                            .getWidth()) {
                        if (velocity > 1.8f) {
                            if (SecretAnimUtil.canAnimate()) {
                                PostViewHelper.flingHeart(
                                        outer.activity,
                                        outer.modalHolder,
                                        (int) startEvent.getX(),
                                        velocity);
                            }

                            if (outer.modalHolder.canHeart()) {
                                // This marks the heart action as open, so the next left swipe or
                                // Heart/Details interaction closes it through
                                // resumePendingAltAction.
                                outer.pendingAltAction = true;
                            }

                        } else {
                            if (SecretAnimUtil.canAnimate()) {
                                PostViewHelper.dragHeart(outer.activity, outer.modalHolder,
                                        (int) currentEvent.getX(), (int) startEvent.getX());
                            }
                        }
                    } else {
                        outer.animatePostPosition(outer.modalHolder, (int) currentEvent.getX(), (int) startEvent.getX());
                    }
                    consumed = true;
                }
            } else {
                consumed = true;
            }
        }
        return consumed;
    }

    @Override
    protected boolean onSwipeLeft() {
        boolean consumed = true;

        // An open heart action is closed first. A pending menu blocks everything else here,
        // although the swipe is still counted as consumed.
        if (outer.pendingAltAction) {
            outer.resumePendingAltAction();
        } else if (!outer.pendingAction) {
            int commentPos = outer.getCommentPosition(currentEvent);
            // A left swipe over a later comment row highlights that comment instead of moving the
            // post.
            if (commentPos > 0) {
                outer.setCommentHighlight(outer.getCommentsListView(),
                        outer.getCommentHolder(commentPos), true);
            } else if (!outer.isVisible() || !outer.isCommentScrolling()) {
                if (outer.modalHolder != null && outer.modalHolder.item != null && currentEvent != null) {
                    // A locked menu swipe does nothing, but the event is still consumed.
                    if (!outer.modalHolder.item.menuSwipeLocked) {
                        outer.animatePostSwipe(outer.getResources(), outer.modalHolder, (int) currentEvent.getX(), (int)
                                startEvent.getX());
                    }
                } else {
                    // With no holder or item to act on, the swipe is left unconsumed.
                    consumed = false;
                }
            }
        }

        return consumed;
    }
}
