/*
 * Provides empty bodies for all four nineoldandroids AnimatorListener callbacks, so a subclass can
 * override just one, such as onAnimationEnd.
 */
package ly.secret.android.ui.animation;

import com.nineoldandroids.animation.Animator;

/**
 * An animator listener whose callbacks do nothing, so a subclass overrides only the ones it needs.
 */
public class AnimatorListenerHelper implements Animator.AnimatorListener {
    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
