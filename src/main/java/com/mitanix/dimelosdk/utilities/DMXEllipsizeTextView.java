package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView that shows only the lines fitting in the height it is given and ends the last one
 * with an ellipsis.
 */
public class DMXEllipsizeTextView extends AppCompatTextView {

    public DMXEllipsizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Limits the lines to those that fit in the height offered; UNSPECIFIED leaves them as they are.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            int lines = Math.max(1, (MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom()) / getLineHeight());
            if (lines != getMaxLines()) {
                setMaxLines(lines);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
