/*
 * A CoordinatorLayout behavior that hides its child footer once a vertical nested scroll moves
 * while the footer is fully shown. isHiding blocks repeated hide calls within one gesture and is
 * cleared when the nested scroll stops. isHidden records the state the footer was last put in and
 * goes back to false whenever its translation returns to 0.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.mitanix.dimelosdk.helpers.AnimationHelpers.MitanixChatAnimatorHelper;

public class HideFooterBehavior extends CoordinatorLayout.Behavior {
    private static final int ACTION_NOT_INIT = 0;
    private static final int ACTION_SCROLL_UP = 1;
    private static final int ACTION_SCROLL_DOWN = 2;

    int lastAction = ACTION_NOT_INIT;


    boolean isHidden = true;
    boolean isHiding = false;


    public HideFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    boolean isScrollingUp(int dy) {
        return dy > 0;
    }

    boolean isScrollingDown(int dy) {
        return dy < 0;
    }


    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Accepts only vertical nested scrolls, so horizontal ones never reach onNestedPreScroll.
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }


    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // A translation of 0 means the footer sits fully in place, so it is treated as shown
        // again.
        if (child.getTranslationY() == 0)
            isHidden = false;

        // isHiding ensures hide starts once per gesture, and any non-zero dy triggers it.
        if (!isHiding && child.getTranslationY() == 0 && (isScrollingUp(dy) || isScrollingDown(dy))) {
            isHidden = true;
            isHiding = true;
            MitanixChatAnimatorHelper.hide(child);
        }
    }

    @Override
    public void onStopNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target, int type) {
        super.onStopNestedScroll(coordinatorLayout, child, target, type);
        isHiding = false;
    }
}
