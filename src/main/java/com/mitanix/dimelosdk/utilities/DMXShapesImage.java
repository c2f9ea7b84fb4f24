/*
 * Image view that clips its normal image drawing to the shape of a mask drawable. setFrame records
 * the view's local bounds and sizes the mask to them. onDraw draws the mask into an offscreen
 * bitmap, draws the image over it through a SRC_IN layer so only pixels inside the mask remain,
 * then copies that bitmap to the screen. The bitmap is reused across draws while the size stays
 * the same, and without a mask the image is drawn into it unclipped.
 */
package com.mitanix.dimelosdk.utilities;

import androidx.core.view.ViewCompat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.mitanix.dimelosdk.R;

public class DMXShapesImage extends AppCompatImageView {

    private Drawable mMaskDrawable;
    private Bitmap mCacheBitmap;
    private Paint mMaskedPaint;
    private Paint mBlackPaint;
    private Rect mBounds;
    private RectF mBoundsF;
    /**
     * Cleared by setFrame when the frame changes; onDraw rebuilds the cached bitmap whenever this
     * is false or the size differs.
     */
    private boolean mCacheValid = false;
    private int mCachedWidth;
    private int mCachedHeight;

    /**
     * Simple constructor to use when creating a view from code.
     *
     * @param context The Context the view is running in, through which it can
     *                access the current theme, resources, etc.
     */
    public DMXShapesImage(Context context) {
        this(context, null);
    }

    /**
     * Resets the cache to a 1x1 bitmap, so the next onDraw with a real size allocates one that
     * matches the view.
     */
    private void setUpPaints() {
        mBlackPaint = new Paint();
        mBlackPaint.setColor(Color.BLACK);

        mMaskedPaint = new Paint();
        // SRC_IN keeps the source only where the destination already has alpha, which is what
        // clips the image to the shape drawn beneath it.
        mMaskedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        mCacheBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        mCachedWidth = 1;
        mCachedHeight = 1;
    }

    private void prepareDrawables() {
        mMaskDrawable = getResources().getDrawable(
                R.drawable.mitanix_round_corner, null);

        if (mMaskDrawable != null) {
            mMaskDrawable.setCallback(this);
        }

    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Passes the view's drawable state to a stateful mask so the shape can change along with
        // it.
        if (mMaskDrawable != null && mMaskDrawable.isStateful()) {
            mMaskDrawable.setState(getDrawableState());
        }

        if (isDuplicateParentStateEnabled()) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        // Mask changes repaint this view, since the superclass does not draw the mask.
        if (drawable == mMaskDrawable) {
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBounds == null)
            // we have nothing to draw
        {
            return;
        }

        int w = mBounds.width();
        int h = mBounds.height();
        // nothing to do, we don't have size.
        if (w == 0 || h == 0) {
            return;
        }

        // see if we need to regenerate the cached images
        if (!mCacheValid || w != mCachedWidth || h != mCachedHeight) {
            // A size change replaces the bitmap, while the same size with a stale cache only
            // clears it. Example: the first draw at 200x100 recycles the 1x1 bitmap and allocates
            // a 200x100 one.
            if (w != mCachedWidth || h != mCachedHeight) {
                mCacheBitmap.recycle();
                mCacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

                mCachedWidth = w;
                mCachedHeight = h;
            } else {
                mCacheBitmap.eraseColor(Color.TRANSPARENT);
            }

            Canvas cacheCanvas = new Canvas(mCacheBitmap);

            if (mMaskDrawable != null) {
                // The mask goes down first as the destination, the SRC_IN layer then receives the
                // image, and restoreToCount(sc) pops both the layer and the save, compositing the
                // image onto the mask.
                int sc = cacheCanvas.save();
                mMaskDrawable.draw(cacheCanvas);
                cacheCanvas.saveLayer(mBoundsF, mMaskedPaint, Canvas.ALL_SAVE_FLAG);

                super.onDraw(cacheCanvas);

                // restore to the saved layer
                cacheCanvas.restoreToCount(sc);

            } else {
                super.onDraw(cacheCanvas);
            }
        }

        // now draw our cached bitmap
        canvas.drawBitmap(mCacheBitmap, mBounds.left, mBounds.top, null);

    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        // Bounds are in local coordinates: the frame's width and height measured from the origin.
        mBounds = new Rect(0, 0, r - l, b - t);
        mBoundsF = new RectF(mBounds);

        if (mMaskDrawable != null) {
            mMaskDrawable.setBounds(mBounds);
        }

        if (changed) {
            mCacheValid = false;
        }

        return changed;
    }

    public DMXShapesImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpPaints();
    }

    public void setShapeDrawable(int resId) {
        setUpPaints();
    }

    /**
     * Replaces the mask, makes this view its callback and sizes it to the current bounds when they
     * are known; setUpPaints then resets the cache so the next draw rebuilds it.
     */
    public void setShapeDrawable(Drawable drawable) {
        mMaskDrawable = drawable;
        if (mMaskDrawable != null) {
            mMaskDrawable.setCallback(this);
            if (mBounds != null) {
                mMaskDrawable.setBounds(mBounds);
            }
        }
        setUpPaints();
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the mask here lets it schedule and invalidate through this view as its
        // callback.
        return who == mMaskDrawable || super.verifyDrawable(who);
    }
}
