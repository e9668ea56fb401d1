package com.belsaro.mdc.android.gui.helper;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.belsaro.mdc.android.log.Logger;

/**
 * An animation that modify the height of the view
 */
public class HeightAnimator extends Animation {

    public enum Direction {EXPAND, COLLAPSE};

    private View view;
    private int originalHeight = 0;
    private Direction mDirection = Direction.COLLAPSE;


    /**
     * Constructor
     * @param view the view to animate
     */
    public HeightAnimator(View view) {
        this.view = view;
        // This can be 0 if the view is not yet laid out; it is read again on the first frame.
        originalHeight = this.view.getHeight();
        Logger.d("HeightAnimator init height : " + originalHeight);
    }


    /**
     * Called for each frame of the animation; sets the view height from the interpolated time.
     * @param interpolatedTime the interpolated animation time
     * @param t the transformation
     */
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if (originalHeight<=0) {
            originalHeight = view.getHeight();
            Logger.d("HeightAnimator init height : " + originalHeight);
        }
        // With originalHeight 200 and interpolatedTime 0.25, EXPAND gives 50 and COLLAPSE gives
        // 150. EXPAND needs the full height measured while the view is still visible.
        float height = (mDirection==Direction.EXPAND) ? 0f + (originalHeight*interpolatedTime) : originalHeight - (originalHeight*interpolatedTime);
        // Writes the layout params directly, so the view must already have layout params.
        view.getLayoutParams().height = (int) height;
        view.requestLayout();
    }


    /**
     * Indicates whether this animation modifies or replace the bounds of the View.
     * @return true
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }


    /**
     * Set the animation direction expand or collapse
     * @param dir the direction
     */
    public void setDirection(Direction dir) {
        mDirection = dir;
    }
}
