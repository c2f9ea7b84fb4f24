/*
 * Animated loading indicator: a row of circles, each swelling to a larger radius and back along a
 * sine curve while its color blends toward the end color. The setters only store values. showNow
 * resets the start time and requests layout and a redraw so they take effect. Measuring reserves
 * room for every dot at its largest size. onDraw works out each dot's phase from elapsed uptime
 * and schedules the next frame itself.
 */
package com.mitanix.dimelosdk.utilities.DMXDilatingDot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.graphics.ColorUtils;

/**
 * A row of dots that grow and shrink in turn, changing from the start color to the end color as
 * they grow.
 */
public class DMXDilatingDotsProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int growthSpeed = 1000;
    private int dotSpacing = 10;
    private int numberOfDots = 3;
    private float dotScaleMultiplier = 1.75f;
    private int dotRadius = 10;
    private int startColor = Color.GRAY;
    private int endColor = Color.GRAY;
    private long startTime = SystemClock.uptimeMillis();

    public DMXDilatingDotsProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGrowthSpeed(int growthSpeed) {
        this.growthSpeed = growthSpeed;
    }

    public void setDotSpacing(int dotSpacing) {
        this.dotSpacing = dotSpacing;
    }

    public void setNumberOfDots(int numberOfDots) {
        this.numberOfDots = numberOfDots;
    }

    public void setDotScaleMultiplier(float dotScaleMultiplier) {
        this.dotScaleMultiplier = dotScaleMultiplier;
    }

    public void setDotRadius(int dotRadius) {
        this.dotRadius = dotRadius;
    }

    public void setDotColors(int startColor, int endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
    }

    /**
     * Applies the settings and restarts the animation from the first dot.
     */
    public void showNow() {
        // Resetting the start time puts elapsed back to 0, so the first dot begins the next frame.
        startTime = SystemClock.uptimeMillis();
        setVisibility(VISIBLE);
        requestLayout();
        invalidate();
    }

    private float maxRadius() {
        // Multipliers below 1 are clamped so a dot never draws smaller than its resting radius.
        // With the defaults this is 10 * 1.75 = 17.5 px.
        return dotRadius * Math.max(1f, dotScaleMultiplier);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float maxRadius = maxRadius();
        // With the defaults: 3 dots * 35 px + 2 gaps * 10 px = 125 px wide and ceil(35) = 35 px
        // high, plus padding. resolveSize then fits these to the parent's constraints.
        int width = (int) Math.ceil(numberOfDots * 2 * maxRadius + (numberOfDots - 1) * dotSpacing) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(2 * maxRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * Each dot grows and shrinks over growthSpeed ms, starting half that time after the previous
     * one; a cycle ends when the last dot is back to its resting size.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        float maxRadius = maxRadius();
        float stagger = growthSpeed / 2f;
        // The cycle lasts stagger * (dots + 1). With 1000 ms and 3 dots that is 500 * 4 = 2000 ms,
        // which is when the last dot, starting at 1000 ms, has finished its 1000 ms pulse.
        float elapsed = (SystemClock.uptimeMillis() - startTime) % (stagger * (numberOfDots + 1));
        // Centres the row in the view's full width; x starts at the first dot's centre, one max
        // radius in from the row's left edge.
        float x = (getWidth() - numberOfDots * 2 * maxRadius - (numberOfDots - 1) * dotSpacing) / 2f + maxRadius;
        for (int i = 0; i < numberOfDots; i++) {
            float progress = (elapsed - i * stagger) / growthSpeed;
            // Outside its own window a dot rests at scale 0. For example, elapsed 750 ms for dot 1
            // gives progress (750 - 500) / 1000 = 0.25 and scale sin(pi/4) ≈ 0.71.
            float scale = progress > 0 && progress < 1 ? (float) Math.sin(Math.PI * progress) : 0;
            paint.setColor(ColorUtils.blendARGB(startColor, endColor, scale));
            // Scale 0 draws the resting radius in the start color. Scale 1 draws the max radius in
            // the end color.
            canvas.drawCircle(x, getHeight() / 2f, dotRadius + (maxRadius - dotRadius) * scale, paint);
            x += 2 * maxRadius + dotSpacing;
        }
        // Every draw asks for another frame, so the animation keeps running with no separate timer
        // for as long as the view is drawn.
        postInvalidateOnAnimation();
    }
}
