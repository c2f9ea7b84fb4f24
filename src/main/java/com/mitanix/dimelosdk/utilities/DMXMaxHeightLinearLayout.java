/*
 * LinearLayout whose measured height is capped at maxHeightPx, which is read from a layout
 * attribute in the two-argument constructor or set later through setMaxHeightPx.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.mitanix.dimelosdk.R;

public class DMXMaxHeightLinearLayout extends LinearLayout {
    private int maxHeightPx;

    public DMXMaxHeightLinearLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is replaced with AT_MOST maxHeightPx, so content can make the
        // layout shorter but not taller; a value of 300 allows at most 300 pixels whatever the
        // parent offers.
        int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
    }

    public void setMaxHeightPx(int height) {
        maxHeightPx = height;
        // requestLayout reruns onMeasure with the new cap, and invalidate redraws.
        requestLayout();
        invalidate();
    }

    public DMXMaxHeightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The TypedArray is recycled in finally so it is released even if reading fails; a missing
        // attribute gives 0.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DMXMaxHeightLinearLayout, 0, 0);
        try {
            maxHeightPx = a.getInteger(R.styleable.DMXMaxHeightLinearLayout_maxHeightPx, 0);
        } finally {
            a.recycle();
        }
    }

    public DMXMaxHeightLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
