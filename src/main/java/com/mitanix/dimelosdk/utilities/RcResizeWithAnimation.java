/*
 * Animates a view's left margin from the value it held when this animation was built to a target
 * value. On each frame it writes the new margin into the shared layout params and asks for a new
 * layout.
 */
package com.mitanix.dimelosdk.utilities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.appcompat.widget.LinearLayoutCompat;

public class RcResizeWithAnimation extends Animation {
    private LinearLayoutCompat.LayoutParams mParam;
    private int mNewMarginLeftValue;
    private View mView;
    private int mStartMargin;

    public RcResizeWithAnimation(LinearLayoutCompat.LayoutParams param, int newMarginLeftValue, View view) {
        mParam = param;
        mNewMarginLeftValue = newMarginLeftValue;
        mStartMargin = param.leftMargin;
        mView = view;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear between start and target: start 0, target 100 and interpolated time 0.25 give 25.
        int newMargin = mStartMargin + (int) ((mNewMarginLeftValue - mStartMargin) * interpolatedTime);
        mParam.leftMargin = newMargin;
        mView.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);

    }

    @Override
    public boolean willChangeBounds() {
        // Tells the animation system that the view's bounds change during the run.
        return true;
    }
}
