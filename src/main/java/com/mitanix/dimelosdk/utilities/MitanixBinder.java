package com.mitanix.dimelosdk.utilities;

import android.graphics.Typeface;
import android.os.Binder;

/**
 * Carries a Typeface in a Bundle between activities of the same process.
 */
public class MitanixBinder extends Binder {
    private final Typeface navigationBarTitleFont;

    public MitanixBinder(Typeface navigationBarTitleFont) {
        this.navigationBarTitleFont = navigationBarTitleFont;
    }

    public Typeface getNavigationBarTitleFont() {
        return navigationBarTitleFont;
    }
}
