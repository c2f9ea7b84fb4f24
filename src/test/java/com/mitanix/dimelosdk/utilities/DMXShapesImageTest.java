/*
 * Checks that a shape mask handed to the image after it has been laid out and drawn takes the
 * view's current size. On the next draw the cache bitmap is rebuilt at 40 by 30. The drawable's
 * bounds are set to the view rectangle, and a redraw is requested.
 */
package com.mitanix.dimelosdk.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import org.junit.Test;

import sg.com.m1.sunshine.AppTest;

public class DMXShapesImageTest extends AppTest {
    @Test
    public void aShapeSetAfterDrawingIsDrawnAtFullSize() throws Exception {
        DMXShapesImage image = laidOut();
        image.setShapeDrawable(new GradientDrawable());
        image.draw(new Canvas(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        // The cache bitmap is private, so it is read by reflection to check its size.
        java.lang.reflect.Field cache = DMXShapesImage.class.getDeclaredField("mCacheBitmap");
        cache.setAccessible(true);
        assertEquals(40, ((Bitmap) cache.get(image)).getWidth());
        assertEquals(30, ((Bitmap) cache.get(image)).getHeight());
    }

    @Test
    public void aShapeSetAfterLayoutCoversTheImage() {
        DMXShapesImage image = laidOut();
        // Clears the invalidation left by the first draw, so the check below sees only what
        // setShapeDrawable triggered.
        shadowOf(image).clearWasInvalidated();
        GradientDrawable mask = new GradientDrawable();
        image.setShapeDrawable(mask);
        assertEquals(new Rect(0, 0, 40, 30), mask.getBounds());
        assertTrue(shadowOf(image).wasInvalidated());
    }

    /** A 40 x 30 image laid out and drawn once. */
    private DMXShapesImage laidOut() {
        DMXShapesImage image = new DMXShapesImage(app);
        image.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
        image.layout(0, 0, 40, 30);
        // Drawing once here means each test sets its shape after a draw has already happened.
        image.draw(new Canvas(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        return image;
    }
}
