/*
 * Grows or shrinks a view by rewriting its layout params on each frame. initialize records the
 * starting size that the animation framework passes in, and applyTransformation interpolates
 * linearly toward the target size and then requests a new layout.
 */
package com.solrotix.adsdk;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates a view's layout size from its current size to the given one (pixels).
 */
class ResizeAnimation extends Animation {

    private final View mView;
    private final int mToWidth;
    private final int mToHeight;
    private int mFromWidth;
    private int mFromHeight;

    ResizeAnimation(View view, int width, int height) {
        mView = view;
        mToWidth = width;
        mToHeight = height;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        mFromWidth = width;
        mFromHeight = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = mView.getLayoutParams();
        // Without layout params there is nothing to resize, so the frame is skipped.
        if (params != null) {
            // Going from 100 to 300, interpolatedTime 0.5 gives 100 + 200 * 0.5 = 200; the cast
            // truncates toward zero.
            params.width = (int) (mFromWidth + (mToWidth - mFromWidth) * interpolatedTime);
            params.height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
            mView.requestLayout();
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
