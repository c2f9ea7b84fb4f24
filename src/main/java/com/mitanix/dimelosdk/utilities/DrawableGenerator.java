/*
 * Produces drawables tinted with a single color or a color state list. Each drawable is wrapped
 * with DrawableCompat so the tint goes through the compat layer on older API levels. The
 * two-argument getTintedDrawable picks the color and delegates to the helpers.
 * getTintedDrawableWithColorId resolves a color resource and then hands the raw color to
 * getTintedDrawableWithColor.
 */
package com.mitanix.dimelosdk.utilities;

import androidx.core.graphics.drawable.DrawableCompat;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.mitanix.dimelosdk.R;

public class DrawableGenerator {
    /**
     * Color priority: the host's mitanix_toolbar_background_color, then the theme's colorPrimary,
     * then blue_500.
     */
    public static Drawable getTintedDrawable(Context context, @DrawableRes int resId) {
        int toolbarBackgroundColorId = context.getResources().getIdentifier("mitanix_toolbar_background_color", "color", context.getPackageName());

        if (toolbarBackgroundColorId != 0) {
            return getTintedDrawableWithColorId(context, resId, toolbarBackgroundColorId);
        }

        TypedValue typedValue = new TypedValue();
        // resolveAttribute with true follows references, so typedValue.data holds the final color
        // value and not another resource id.
        if (context.getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true)) {
            return getTintedDrawableWithColor(context, resId, typedValue.data);
        }

        return getTintedDrawableWithColorId(context, resId, R.color.blue_500);
    }

    public static Drawable getTintedDrawableWithColor(Context context, @DrawableRes int resId, int color) {
        Drawable originalDrawable = ContextCompat.getDrawable(context, resId);
        Drawable tintedDrawable = DrawableCompat.wrap(originalDrawable);
        DrawableCompat.setTint(tintedDrawable, color);
        return tintedDrawable;
    }

    public static Drawable getTintedDrawableWithColorId(Context context, @DrawableRes int resId, @ColorRes int colorId) {
        int color = ContextCompat.getColor(context, colorId);
        return getTintedDrawableWithColor(context, resId, color);
    }

    /**
     * A state-list tint lets the color follow the view's state, such as pressed or disabled,
     * without swapping drawables.
     */
    public static Drawable getTintedDrawable(Context context, @DrawableRes int resId, @ColorRes int stateListId) {
        ColorStateList stateList = ContextCompat.getColorStateList(context, stateListId);
        Drawable tintedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, resId));
        DrawableCompat.setTintList(tintedDrawable, stateList);
        return tintedDrawable;
    }
}
