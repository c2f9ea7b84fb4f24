/*
 * A span that swaps the paint's typeface for its text.
 */
package com.mitanix.dimelosdk.utilities;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures the spanned text with the given typeface.
 */
public class DMXCustomTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public DMXCustomTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    /**
     * Measuring must use the same typeface as drawing, or line widths are computed with the old
     * font and drawn text no longer fits them.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
