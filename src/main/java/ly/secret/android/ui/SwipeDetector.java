/*
 * Keeps one gesture's state in swiping and vertical, reset at every down. Once either is set it
 * holds until the gesture ends, so a gesture is classed horizontal or vertical just once. Every
 * offset is measured from the copied down event, not from the previous move. Subclasses override
 * only the hooks they need.
 */
package ly.secret.android.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns touches into swipe hooks. Once a move has gone more than the slop sideways (and further
 * sideways than up or down), every later move calls onSwipeLeft or onSwipeRight by where the
 * finger is against the start, and the release calls onSwipeRelease. A gesture that goes up or
 * down first is left to the views; at its release it calls onSwipeUp or onSwipeDown when it went
 * at least the minimum distance at the minimum speed. A cancel calls onSwipeCancel.
 *
 * onTouch returns false for the down event and for vertical gestures, so the views under it keep
 * working, and the hook's result for horizontal moves.
 */
public abstract class SwipeDetector implements View.OnTouchListener {

    /** The event being handled (a copy). */
    protected MotionEvent touchEvent;
    /** A copy of the down event of the gesture. */
    protected MotionEvent startEvent;
    /** A copy of the latest event of the gesture. */
    protected MotionEvent currentEvent;

    /**
     * The slop is in px, converted from the dp given; for example, 3 dp at density 2 gives 6 px.
     */
    private final float slop;
    private final float minDistance;
    private final float minVelocity;

    /**
     * Set once a move passes the slop sideways; cleared at up, cancel and the next down.
     */
    private boolean swiping;
    /**
     * Set once a move passes the slop up or down first. After that, moves are ignored until the
     * next down.
     */
    private boolean vertical;

    /**
     * @param slopDp      distance in dp a finger may move before the move counts as a swipe
     * @param minDistance minimum distance in px of a vertical fling
     * @param minVelocity minimum speed in px per second of a vertical fling
     */
    public SwipeDetector(Context context, float slopDp, float minDistance, float minVelocity) {
        this.slop = slopDp * context.getResources().getDisplayMetrics().density;
        this.minDistance = minDistance;
        this.minVelocity = minVelocity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Copied for every action before the switch, so the hooks can read touchEvent and
        // currentEvent.
        setCurrent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The old down copy is recycled before a new one replaces it, because obtain takes
                // copies from a shared pool.
                if (startEvent != null) {
                    startEvent.recycle();
                }
                startEvent = MotionEvent.obtain(event);
                swiping = false;
                vertical = false;
                return false;
            case MotionEvent.ACTION_MOVE: {
                // A move with no down before it, or one inside a vertical gesture, is passed on
                // untouched.
                if (startEvent == null || vertical) {
                    return false;
                }
                float dx = event.getX() - startEvent.getX();
                float dy = event.getY() - startEvent.getY();
                if (!swiping) {
                    // Both tests must pass. With slop 6, dx 10 and dy 4 start a swipe. dx 10 and
                    // dy 12 mark the gesture vertical. dx 5 and dy 3 decide nothing yet.
                    if (Math.abs(dx) > slop && Math.abs(dx) > Math.abs(dy)) {
                        swiping = true;
                    } else {
                        if (Math.abs(dy) > slop) {
                            vertical = true;
                        }
                        return false;
                    }
                }
                // Direction comes from the total offset from the start, so a finger that swipes
                // right and then crosses back left of the start switches to onSwipeLeft. A dx of 0
                // counts as right.
                return dx < 0 ? onSwipeLeft() : onSwipeRight();
            }
            case MotionEvent.ACTION_UP: {
                if (startEvent == null) {
                    return false;
                }
                if (swiping) {
                    swiping = false;
                    onSwipeRelease();
                    return true;
                }
                float dy = event.getY() - startEvent.getY();
                // Clamped to at least 1 ms, so the speed below never divides by zero. For example,
                // dy 150 px over 300 ms gives 500 px/s.
                long duration = Math.max(1, event.getEventTime() - startEvent.getEventTime());
                // Only a gesture already marked vertical can fling; one that never passed the slop
                // calls no hook.
                if (vertical && Math.abs(dy) >= minDistance
                        && Math.abs(dy) * 1000f / duration >= minVelocity) {
                    if (dy < 0) {
                        onSwipeUp();
                    } else {
                        onSwipeDown();
                    }
                }
                // Returns false even after a fling, so the views under it still handle the up.
                return false;
            }
            case MotionEvent.ACTION_CANCEL:
                // swiping is cleared, but vertical stays as it is until the next down resets it.
                swiping = false;
                onSwipeCancel();
                return false;
            default:
                return false;
        }
    }

    /**
     * The previous copy is recycled first, and then touchEvent and currentEvent point at the same
     * new copy.
     */
    private void setCurrent(MotionEvent event) {
        if (currentEvent != null) {
            currentEvent.recycle();
        }
        currentEvent = MotionEvent.obtain(event);
        touchEvent = currentEvent;
    }

    /** A move left of the start, past the slop. Returns whether the move is consumed. */
    protected boolean onSwipeLeft() {
        return false;
    }

    /** A move right of the start, past the slop. Returns whether the move is consumed. */
    protected boolean onSwipeRight() {
        return false;
    }

    protected void onSwipeUp() {
    }

    protected void onSwipeDown() {
    }

    /** The finger was lifted after a sideways swipe. */
    protected void onSwipeRelease() {
    }

    /** The gesture was cancelled. */
    protected void onSwipeCancel() {
    }
}
