/*
 * A CoordinatorLayout behavior that keeps a view just above the footer, shifting it up by however
 * much of the footer is showing. It forwards nested-scroll start and pre-scroll events to
 * CloseKeyboardDelegateBehavior.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.mitanix.dimelosdk.R;

public class ReactToFooterBehavior extends CoordinatorLayout.Behavior{

    static class FooterType {
        static final int OVERLAY = 0;
        static final int PUSH = 1;
        static final int footerType = PUSH;
    }

    public ReactToFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Makes every non-footer child depend on the footer, so the coordinator calls
        // onDependentViewChanged whenever the footer moves.
        return shouldReactToFooterTranslation(child, dependency) || super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (shouldReactToFooterTranslation(child, dependency)) {
            // The visible footer height is height minus translation. Height 100 at translation 40
            // gives -60, lifting the child 60 px. A fully hidden footer at translation 100 gives
            // 0, and min keeps the child from moving below its place.
            child.setTranslationY(Math.min(0, dependency.getTranslationY() - dependency.getHeight()));
        }

        return super.onDependentViewChanged(parent, child, dependency);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int axes, int type) {
        // The type argument is not passed on.
        return CloseKeyboardDelegateBehavior.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed, int type) {
        CloseKeyboardDelegateBehavior.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
    }

    private boolean shouldReactToFooterScroll(View child, View dependency) {
        return shouldReactToFooterTranslation(child, dependency) &&
                !hasReachedTop(dependency);
    }

    private boolean shouldReactToFooterTranslation(View child, View dependency) {
        // The footer never reacts to itself.
        return (child.getId() != R.id.footer) &&
                (dependency.getId() == R.id.footer);
    }

    boolean hasReachedTop(View dependency) {
        return dependency.getTranslationY() == 0;
    }

    boolean isScrollingUp(int dy) {
        return dy > 0;
    }

    boolean isScrollingDown(int dy) {
        return dy < 0;
    }

    boolean hasReachedBottom(View dependency) {
        return dependency.getTranslationY() == dependency.getHeight();
    }

    boolean hasReachedMinimalSize(View dependency) {
        // Integer division applies: a footer 101 px tall counts once its translation is above 50.
        return dependency.getTranslationY() > dependency.getHeight() / 2;
    }


}
