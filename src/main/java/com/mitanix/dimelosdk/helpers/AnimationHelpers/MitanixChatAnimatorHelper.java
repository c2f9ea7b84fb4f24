package com.mitanix.dimelosdk.helpers.AnimationHelpers;

import android.view.View;

/**
 * A footer counts as shown while its translationY is 0; hide slides it down by its own height.
 */
public class MitanixChatAnimatorHelper {

    private static final int DURATION = 200;

    public static void hide(View view) {
        view.animate().translationY(view.getHeight()).setDuration(DURATION);
    }

    public static void show(View view) {
        view.animate().translationY(0).setDuration(DURATION);
    }

    /**
     * Shrinks the view to nothing, runs the change while it is invisible, then grows it back.
     */
    public static void scaleHideAndShow(final View view, final Runnable onHidden) {
        view.animate().scaleX(0).scaleY(0).setDuration(DURATION / 2).withEndAction(new Runnable() {
            @Override
            public void run() {
                onHidden.run();
                view.animate().scaleX(1).scaleY(1).setDuration(DURATION / 2);
            }
        });
    }
}
