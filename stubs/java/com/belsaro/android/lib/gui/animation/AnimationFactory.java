/*
 * Stand-in for the maker's library class com.belsaro.android.lib.gui.animation.AnimationFactory
 * (not served by any registry), written from its callers. Own code, written from the callers and
 * the lib spec, not recalled from any published source of that maker's library.
 */
package com.belsaro.android.lib.gui.animation;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations for {@code View.setAnimation} and view flippers. A null interpolator means
 * accelerate-decelerate.
 */
public final class AnimationFactory {

    private AnimationFactory() {
    }

    /** Slides in from the right edge of the parent. */
    public static Animation inFromRightAnimation(long durationMs, Interpolator interpolator) {
        return slide(Animation.RELATIVE_TO_PARENT, 1f, 0f, 0f, 0f, durationMs, interpolator);
    }

    /** Slides in from the left edge of the parent. */
    public static Animation inFromLeftAnimation(long durationMs, Interpolator interpolator) {
        return slide(Animation.RELATIVE_TO_PARENT, -1f, 0f, 0f, 0f, durationMs, interpolator);
    }

    /** Slides in upwards by the view's own height. */
    public static Animation inFromBottomAnimation(long durationMs, Interpolator interpolator) {
        return slide(Animation.RELATIVE_TO_SELF, 0f, 0f, 1f, 0f, durationMs, interpolator);
    }

    /** Slides out downwards by the view's own height. */
    public static Animation outToBottomAnimation(long durationMs, Interpolator interpolator) {
        return slide(Animation.RELATIVE_TO_SELF, 0f, 0f, 0f, 1f, durationMs, interpolator);
    }

    private static Animation slide(int type, float fromX, float toX, float fromY, float toY, long durationMs, Interpolator interpolator) {
        TranslateAnimation a = new TranslateAnimation(type, fromX, type, toX, type, fromY, type, toY);
        a.setDuration(Math.max(0, durationMs));
        a.setInterpolator(interpolator != null ? interpolator : new AccelerateDecelerateInterpolator());
        return a;
    }
}
