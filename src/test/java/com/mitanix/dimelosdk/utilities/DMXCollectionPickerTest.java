/*
 * Checks how the picker spaces items in a row. The picker is measured and laid out at 1000 px wide
 * and its global-layout callback is fired. Then three items are set, and each item's own
 * LinearLayout margins are read back. The expected margins are half of the configured dp gaps,
 * converted to pixels with DMXUtils.dpToPx.
 */
package com.mitanix.dimelosdk.utilities;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mitanix.dimelosdk.utilities.DMXCollectionPicker.DMXCollectionPicker;
import com.mitanix.dimelosdk.utilities.DMXCollectionPicker.DMXItem;

import java.util.Arrays;

import org.junit.Test;

import sg.com.m1.sunshine.AppTest;

public class DMXCollectionPickerTest extends AppTest {
    @Test
    public void eachItemKeepsItsOwnMargins() {
        DMXCollectionPicker picker = new DMXCollectionPicker(app);
        picker.setTextSize(10);
        picker.setTextPaddingLeft(0);
        picker.setTextPaddingRight(0);
        picker.setItemHorizontalMargin(10);
        picker.setItemVerticalMargin(8);
        picker.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        picker.layout(0, 0, 1000, 100);
        // Fired by hand before setItems, so whatever the picker takes from its global-layout
        // callback is in place when the items are built.
        picker.getViewTreeObserver().dispatchOnGlobalLayout();
        picker.setItems(Arrays.asList(new DMXItem("1", "Yes"), new DMXItem("2", "No"), new DMXItem("3", "Maybe")));

        ViewGroup row = (ViewGroup) picker.getChildAt(0);
        assertEquals(3, row.getChildCount());
        // Integer division: an odd pixel count for the gap loses its remainder, and the picker is
        // expected to do the same.
        int half = DMXUtils.dpToPx(8) / 2;
        int side = DMXUtils.dpToPx(10) / 2;
        // The first item has no side margins, the middle one has side and bottom halves, and the
        // last one has no bottom margin.
        assertMargins(row.getChildAt(0), 0, half);
        assertMargins(row.getChildAt(1), side, half);
        assertMargins(row.getChildAt(2), side, 0);
    }

    private static void assertMargins(View item, int side, int bottom) {
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) item.getLayoutParams();
        assertEquals(side, lp.leftMargin);
        assertEquals(side, lp.rightMargin);
        assertEquals(bottom, lp.bottomMargin);
    }
}
