/*
 * Two static nested-scroll callbacks for a CoordinatorLayout. The first accepts a scroll only when
 * it includes the vertical axis. The second hides the soft keyboard from the scrolling view's
 * window.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

/**
 * Nested-scroll handling that closes the soft keyboard when the content scrolls vertically.
 */
public class CloseKeyboardDelegateBehavior {

    public static boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int axes) {
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    public static void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed) {
        // Horizontal-only movement (dy of 0) leaves the keyboard open. Nothing is written to
        // consumed, so the scroll itself goes on unchanged.
        if (dy != 0) {
            InputMethodManager imm = (InputMethodManager) target.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }
}
