/*
 * Builds and runs the view animations for screen transitions, modal screens and overlays managed
 * by a LayoutManager. A settings object names an animation type, a direction and a duration, and
 * getAnimator turns these into ViewPropertyAnimator calls on one or two views and attaches a
 * completion listener. The public entry points animateTransition, animateModalView and removeModal
 * pass their end-of-animation cleanup to getAnimator. That cleanup writes back into shared
 * LayoutManager state, such as the animating and removingModal flags, and notifies the registered
 * LayoutAnimatorListener through finishAnimation. cancelModalTransition depends on removeModal
 * having stored the modal animator first, and the static fade helpers keep alpha at or above 0.2.
 */
package com.ralnotor.troposphere.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

/**
 * A class that performs animations for transitions in the main FrameLayout hierarchy
 */

public class LayoutAnimator {

    /**
     * Default length in milliseconds: getAnimator uses it when the settings carry no "time", and
     * the static helpers and startModalTransition use it directly.
     */
    public static final int ANIMATION_DURATION = 330;
    /**
     * One stateless linear interpolator shared by every animator from getTranslateAnimator;
     * callers may replace it per animator, as the activity-out case does.
     */
    private static LinearInterpolator interpolator = new LinearInterpolator();


    protected final LayoutManager layoutManager;
    /**
     * Set by cancelModalTransition just before cancelling, so the removeModal end listener, which
     * still runs on cancel, skips clearModal; animateModalView resets it to false.
     */
    private boolean modalCancelled;
    /**
     * Animator of the modal removal in progress, kept so cancelModalTransition can stop it; stays
     * null when there was no modal view.
     */
    private ViewPropertyAnimator modalAnimator;
    /**
     * May be null; finishAnimation checks it before calling.
     */
    private LayoutAnimatorListener layoutAnimatorListener;


    public LayoutAnimator(LayoutManager manager, LayoutAnimatorListener listener) {
        layoutManager = manager;
        layoutAnimatorListener = listener;
    }

    /**
     * Legacy view Animation that fades between two alphas over ANIMATION_DURATION, with both ends
     * raised to at least 0.2, so 0 to 1 becomes 0.2 to 1.
     */
    public static Animation getFadeAnimation(float startVal, float endVal) {
        startVal = Math.max(0.2f, startVal);
        endVal = Math.max(0.2f, endVal);
        AlphaAnimation animation = new AlphaAnimation(startVal, endVal);
        animation.setDuration(ANIMATION_DURATION);
        return animation;
    }

    /**
     * Values are fractions of the view's own size because of RELATIVE_TO_SELF, so a fromYDelta of
     * -1 starts one full view height above the resting place; it accelerates over
     * ANIMATION_DURATION.
     */
    public static Animation getTranslateAnimation(float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromXDelta, Animation.RELATIVE_TO_SELF, toXDelta, Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF, toYDelta);
        animation.setDuration(ANIMATION_DURATION);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    /**
     * Internal codes for the "animation" setting; getAnimator maps "none" to 9 and unknown names
     * to -1, and since neither matches a case, those produce no animator.
     */
    private static final int ANIMATION_ACTIVITY_IN = 0;
    private static final int ANIMATION_ACTIVITY_OUT = 1;
    private static final int ANIMATION_FADE_IN = 2;
    private static final int ANIMATION_FADE_OUT = 3;
    private static final int ANIMATION_ZOOM_IN = 4;
    private static final int ANIMATION_ZOOM_OUT = 5;
    private static final int ANIMATION_UNCOVER = 6;
    private static final int ANIMATION_PUSH = 7;
    private static final int ANIMATION_COVER = 8;

    /**
     * Sets up the animation named by settings on animatedView, and for push and the activity types
     * also on secondView, then returns the animator that carries animatorListener, or null when
     * type or direction matches nothing. The back flag reverses push and cover and swaps which
     * view moves in the activity types.
     */
    private ViewPropertyAnimator getAnimator(final View animatedView, final View secondView,
                                             final JSONObject settings, Animator.AnimatorListener animatorListener,
                                             final boolean back) {
        ViewPropertyAnimator animator = null;
        final String animationType = settings.optString("animation", "none");
        final String direction = settings.optString("direction");
        // Views that are not laid out yet report 0, so the content container's size is used as the
        // travel distance instead.
        int width = animatedView.getWidth();
        int height = animatedView.getHeight();
        if (width == 0 || height == 0) {
            width = layoutManager.contentContainer.getWidth();
            height = layoutManager.contentContainer.getHeight();
        }

        // View.animate() returns the same animator object for a view on every call, so a listener
        // from an earlier animation would otherwise fire again at the end of this one.
        animatedView.animate().setListener(null);
        if (secondView != null) {
            secondView.animate().setListener(null);
        }

        // Duration in milliseconds from the "time" setting, defaulting to ANIMATION_DURATION.
        final int time = settings.optInt("time", ANIMATION_DURATION);
        int animationValue;
        switch(animationType) {
            case "activity_in":
                animationValue = ANIMATION_ACTIVITY_IN;
                break;
            case "activity_out":
                animationValue = ANIMATION_ACTIVITY_OUT;
                break;
            case "fade_in":
                animationValue = ANIMATION_FADE_IN;
                break;
            case "fade_out":
                animationValue = ANIMATION_FADE_OUT;
                break;
            case "zoom_in":
                animationValue = ANIMATION_ZOOM_IN;
                break;
            case "zoom_out":
                animationValue = ANIMATION_ZOOM_OUT;
                break;
            case "uncover":
                animationValue = ANIMATION_UNCOVER;
                break;
            case "push":
                animationValue = ANIMATION_PUSH;
                break;
            case "cover":
                animationValue = ANIMATION_COVER;
                break;
            case "none":
                animationValue = 9;
                break;
            default:
                animationValue = -1;
                break;
        }
        switch (animationValue) {
            case ANIMATION_PUSH:
            case ANIMATION_COVER:
                // push also moves the second view; cover only moves the animated view
                if (animationValue == ANIMATION_PUSH && secondView != null) {
                    // Going back, secondView returns from off-screen to 0; for "left" with a width
                    // of 1080 it starts at translationX 1080 and moves to 0.
                    if (back) {
                        switch (direction) {
                            case "left":
                                animator = getTranslateAnimator(secondView, width, 0, 0, 0, time);
                                break;
                            case "right":
                                animator = getTranslateAnimator(secondView, -width, 0, 0, 0, time);
                                break;
                            case "bottom":
                                animator = getTranslateAnimator(secondView, 0, -height, 0, 0, time);
                                break;
                            case "top":
                                animator = getTranslateAnimator(secondView, 0, height, 0, 0, time);
                                break;
                        }
                    }
                    else {
                        // Going forward, secondView leaves from 0 toward the side named by
                        // direction; "left" moves it to -width.
                        switch (direction) {
                            case "left":
                                animator = getTranslateAnimator(secondView, 0, 0, -width, 0, time);
                                break;
                            case "right":
                                animator = getTranslateAnimator(secondView, 0, 0, width, 0, time);
                                break;
                            case "bottom":
                                animator = getTranslateAnimator(secondView, 0, 0, 0, height, time);
                                break;
                            case "top":
                                animator = getTranslateAnimator(secondView, 0, 0, 0, -height, time);
                                break;
                        }
                    }
                }
                // These assignments replace any secondView animator, so the listener lands on
                // animatedView's animator while secondView moves without one. Going back,
                // animatedView leaves from 0 toward the named side.
                if (back) {
                    switch (direction) {
                        case "left":
                            animator = getTranslateAnimator(animatedView, 0, 0, -width, 0, time);
                            break;
                        case "right":
                            animator = getTranslateAnimator(animatedView, 0, 0, width, 0, time);
                            break;
                        case "bottom":
                            animator = getTranslateAnimator(animatedView, 0, 0, 0, height, time);
                            break;
                        case "top":
                            animator = getTranslateAnimator(animatedView, 0, 0, 0, -height, time);
                            break;
                    }
                }
                else {
                    // Going forward, animatedView enters from the side opposite the named
                    // direction: for "left" it starts at translationX width and slides to 0.
                    switch (direction) {
                        case "left":
                            animator = getTranslateAnimator(animatedView, width, 0, 0, 0, time);
                            break;
                        case "right":
                            animator = getTranslateAnimator(animatedView, -width, 0, 0, 0, time);
                            break;
                        case "bottom":
                            animator = getTranslateAnimator(animatedView, 0, -height, 0, 0, time);
                            break;
                        case "top":
                            animator = getTranslateAnimator(animatedView, 0, height, 0, 0, time);
                            break;
                    }
                }
                break;
            // Uncover ignores back and secondView; animatedView slides out from 0 toward the named
            // side whichever way the transition goes.
            case ANIMATION_UNCOVER:
                switch (direction) {
                    case "left":
                        animator = getTranslateAnimator(animatedView, 0, 0, -width, 0, time);
                        break;
                    case "right":
                        animator = getTranslateAnimator(animatedView, 0, 0, width, 0, time);
                        break;
                    case "bottom":
                        animator = getTranslateAnimator(animatedView, 0, 0, 0, height, time);
                        break;
                    case "top":
                        animator = getTranslateAnimator(animatedView, 0, 0, 0, -height, time);
                        break;
                }
                break;
            case ANIMATION_FADE_IN:
                // getFadeAnimator raises the start alpha, so this fades from 0.2 to 1; secondView
                // is handed to LayoutManager.clearParentView at once, not after the fade.
                animator = getFadeAnimator(animatedView, 0, 1, time);
                LayoutManager.clearParentView(secondView);
                break;
            case ANIMATION_FADE_OUT:
                // Fades toward 0.2, not 0, because of the floor in getFadeAnimator.
                animator = getFadeAnimator(animatedView, 1, 0, time);
                break;
            case ANIMATION_ZOOM_IN:
                // Grows the view out of the last recorded touch point: with a mainFrame width of
                // 1080 and a last x of 900, it starts at translationX 900 - 540 = 360 and scale 0,
                // then moves to the centre at full size and opacity.
                animatedView.setScaleX(0);
                animatedView.setScaleY(0);
                animatedView.setTranslationX(layoutManager.getLastXPos() - layoutManager.mainFrame.getWidth() / 2);
                animatedView.setTranslationY(layoutManager.getLastYPos() - layoutManager.mainFrame.getHeight() / 2);
                animatedView.setAlpha(0.2f);
                animator = animatedView.animate().setDuration(time).scaleX(1).scaleY(1).translationX(0).translationY(0).alpha(1);
                break;
            case ANIMATION_ZOOM_OUT:
                // Shrinks from full size to nothing while fading to 0.2; position is left
                // unchanged.
                animatedView.setScaleX(1);
                animatedView.setScaleY(1);
                animator = animatedView.animate().setDuration(time).scaleX(0).scaleY(0).alpha(0.2f);
                break;
            // The view that ends on top (secondView going back, animatedView otherwise) is raised
            // above its sibling and slides up from one height below. clearView recedes behind it,
            // shrinking to 0.9 by 0.85 and dropping by 15% of height over time/1.3, about 253 ms
            // for 330, against a black container. The end action hands clearView to
            // clearParentView and calls finishAnimation.
            case ANIMATION_ACTIVITY_IN: {
                final View oldView = back ? secondView : animatedView;
                if (oldView != null) {
                    oldView.bringToFront();
                }
                final View clearView = back ? animatedView : secondView;
                if (oldView != null) {
                    animator = getTranslateAnimator(oldView, 0, height, 0, 0, time).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            LayoutManager.clearParentView(clearView);
                            finishAnimation();
                        }
                    });
                }

                if (clearView != null) {
                    layoutManager.contentContainer.setBackgroundColor(Color.BLACK);
                    clearView.animate().setDuration((long) (time / 1.3f)).scaleX(0.9f).scaleY(0.85f).translationY(0.15f * height).setInterpolator(new DecelerateInterpolator());
                }
                break;
            }
            // Reverses activity_in: the top view (animatedView going back, secondView otherwise)
            // slides down by one height over time/1.3, with acceleration replacing the linear
            // interpolator, and its end action clears it and calls finishAnimation. clearView
            // starts in the receded pose and grows back to full size over the whole time.
            case ANIMATION_ACTIVITY_OUT: {
                final View oldView = back ? animatedView : secondView;
                if (oldView != null) {
                    oldView.bringToFront();
                }
                final View clearView = back ? secondView : animatedView;
                if (oldView != null) {
                    animator = getTranslateAnimator(oldView, 0, 0, 0, height, (long) (time / 1.3f)).setInterpolator(new AccelerateInterpolator())
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    LayoutManager.clearParentView(oldView);
                                    finishAnimation();
                                }
                            });
                }
                if (clearView != null) {
                    clearView.setScaleX(0.9f);
                    clearView.setScaleY(0.85f);
                    clearView.setTranslationY(height * 0.15f);
                    layoutManager.contentContainer.setBackgroundColor(Color.BLACK);
                    // Replaces the sliding animator whenever clearView exists, so the listener
                    // attached below goes on this full-length animator.
                    animator = clearView.animate().setDuration(time).scaleX(1).scaleY(1).translationY(0).setInterpolator(new DecelerateInterpolator());
                }
                break;
            }
        }
        // No listener is set when no animator was made, so a caller's end logic never runs for
        // "none" or an unmatched direction.
        if (animatorListener != null && animator != null) {
            animator.setListener(animatorListener);
        }
        return animator;
    }

    /**
     * No-op Animation.AnimationListener, so subclasses override only the callbacks they use.
     */
    public static class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Notified through finishAnimation when a transition or modal animation completes.
     */
    public interface LayoutAnimatorListener {
        void onAnimationEnd();
    }

    /**
     * Plays the settings' animation on the modal view, with no second view and the forward
     * direction; its end clears LayoutManager.animating and notifies the listener. When no
     * animator results and hideContent is set, content is hidden at once, since no end callback
     * will come.
     */
    public void animateModalView(final JSONObject settings) {
        if (settings == null)
            return;
        ViewPropertyAnimator animator = getAnimator(layoutManager.modalView, null, settings, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                layoutManager.animating = false;
                finishAnimation();
            }
        }, false);
        if (animator == null && layoutManager.hideContent) {
            layoutManager.hideContent();
        }
        modalCancelled = false;
    }

    private void finishAnimation() {
        if(layoutAnimatorListener != null) {
            layoutAnimatorListener.onAnimationEnd();
        }
    }

    /**
     * Animates from oldView (as animatedView) to newView (as secondView). The end listener clears
     * animating, clears dockable views once when clearAds is set, and passes oldView when going
     * back and newView otherwise to clearParentView. It then resets the content container's
     * transform, restores content as the main view, repaints the container white unless
     * usesAppBackground (undoing the black from the activity types) and notifies.
     */
    public void animateTransition(final JSONObject animationSettings, final View oldView, final View newView, final boolean back) {
        if (oldView == null)
            return;

        // Stops animations already running on both views before getAnimator sets their start
        // positions.
        oldView.animate().cancel();
        if (newView != null) {
            newView.animate().cancel();
        }

        ViewPropertyAnimator animator = getAnimator(oldView, newView, animationSettings, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator anim) {
                layoutManager.animating = false;
                if (layoutManager.clearAds) {
                    layoutManager.clearDockableViews();
                    layoutManager.clearAds = false;
                }
                if (back) {
                    LayoutManager.clearParentView(oldView);
                } else {
                    LayoutManager.clearParentView(newView);
                }
                FrameLayout content = layoutManager.contentContainer;
                resetView(content);
                layoutManager.setMainView(layoutManager.content);
                if (!layoutManager.usesAppBackground) {
                    layoutManager.contentContainer.setBackgroundColor(Color.WHITE);
                }
                finishAnimation();
            }
        }, back);
        // Stays false when no animator was created, in which case none of the end cleanup above
        // runs.
        layoutManager.animating = animator != null;
    }

    /**
     * Sets the view's alpha to the start value at once, then animates to the end value; both ends
     * are raised to at least 0.2, so 1 to 0 becomes 1 to 0.2.
     */
    public static ViewPropertyAnimator getFadeAnimator(View view, float startAlpha, float endAlpha, long duration) {
        startAlpha = Math.max(0.2f, startAlpha);
        endAlpha = Math.max(0.2f, endAlpha);
        view.setAlpha(startAlpha);
        return view.animate().alpha(endAlpha).setDuration(duration);
    }

    /**
     * Jumps the view to the from offsets in pixels, then animates only one axis: X when the X
     * values differ, otherwise Y when the Y values differ, otherwise nothing moves.
     */
    public static ViewPropertyAnimator getTranslateAnimator(View view, int fromXDelta, int fromYDelta, int toXDelta, int toYDelta, long duration) {
        ViewPropertyAnimator animator;
        view.setTranslationX(fromXDelta);
        view.setTranslationY(fromYDelta);
        animator = view.animate();
        if (fromXDelta != toXDelta) {
            animator.translationX(toXDelta);
        } else if (fromYDelta != toYDelta) {
            animator.translationY(toYDelta);
        }
        animator.setInterpolator(interpolator);
        animator.setDuration(duration);
        return animator;
    }

    /**
     * Fades the modal content up from 0.2 to full over ANIMATION_DURATION. When Utils.isTablet
     * returns false, the end installs a touch listener that returns true, so the modal content
     * consumes every touch event it receives.
     */
    public void startModalTransition() {
        AnimatorListenerAdapter animatorListenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!Utils.isTablet()) {
                    layoutManager.modalContent.setOnTouchListener(new View.OnTouchListener() {

                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            return true;
                        }
                    });
                }
            }
        };
        getFadeAnimator(layoutManager.modalContent, 0.2f, 1, ANIMATION_DURATION).setListener(animatorListenerAdapter);
    }

    /**
     * Without a modal view, it clears the modal at once. Otherwise it animates the modal view out,
     * keeps the animator in modalAnimator, dims the modal content to 0.2 over the same time and
     * sets removingModal. The end listener puts the modal view's alpha and translation back to
     * rest and clears the modal unless cancelModalTransition intervened.
     */
    public void removeModal(final JSONObject animationSettings) {
        final View modalView = layoutManager.modalView;

        modalAnimator = modalView == null ? null : getAnimator(modalView, null, animationSettings, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                modalView.setAlpha(1);
                modalView.setTranslationX(0);
                modalView.setTranslationY(0);
                if (!modalCancelled) {
                    layoutManager.clearModal();
                }
            }
        }, false);

        if(modalView != null) {
            layoutManager.modalContent.animate().alpha(0.2f).setDuration(animationSettings.optInt("time", ANIMATION_DURATION));
            layoutManager.removingModal = true;
        }
        else {
            layoutManager.clearModal();
        }
    }

    /**
     * The flag is set before cancel because cancelling still delivers onAnimationEnd to the
     * removeModal listener, which then skips clearModal.
     */
    public void cancelModalTransition() {
        if (modalAnimator != null) {
            modalCancelled = true;
            modalAnimator.cancel();
        }
    }

    /**
     * Slides mainView down into place from one full view height above, using the legacy Animation
     * API.
     */
    public void animateOverlay(View mainView) {
        mainView.startAnimation(LayoutAnimator.getTranslateAnimation(0, 0, -1, 0));
    }


    /**
     * Restores rest values for alpha, translation and scale, writing only properties that differ;
     * null views are ignored, and alpha above 1 is left as is.
     */
    public void resetView(View view) {
        if (view == null) {
            return;
        }
        if (view.getAlpha() < 1) {
            view.setAlpha(1);
        }
        if (view.getTranslationX() != 0) {
            view.setTranslationX(0);
        }
        if (view.getTranslationY() != 0) {
            view.setTranslationY(0);
        }
        if (view.getScaleX() != 1) {
            view.setScaleX(1);
        }
        if (view.getScaleY() != 1) {
            view.setScaleY(1);
        }
    }
}
