/*
 * Resolves theme attributes through TypedValue. resolveColor accepts both a colour resource
 * reference and a literal colour. Toolbar colours come from wrapping the context in the toolbar
 * theme first, and the secondary and contrast colours are derived from a given colour.
 */
package com.brineno.savvydev;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and styles read from the screen's theme and from the toolbar theme (R.attr.toolbar_theme).
 */
public final class ThemeUtils {

    /**
     * Returns the colour that a theme attribute holds, or 0 when the theme lacks it.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // A value from a colour resource such as @color/x has a resourceId and is loaded through
        // ContextCompat. A literal colour has resourceId 0, and its data holds the ARGB value.
        if (value.resourceId != 0)
            return ContextCompat.getColor(context, value.resourceId);
        return value.data;
    }

    /**
     * Returns the resource id (a style, for R.attr.toolbar_theme) that a theme attribute names, or
     * 0 when the theme lacks it.
     */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        // 0 also when the attribute holds a literal value rather than a reference.
        return value.resourceId;
    }

    /**
     * Wraps the context in the given theme, laid over the context's own.
     */
    public static Context createThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The colour of controls drawn on the toolbar: the theme's primary text colour.
     */
    public static int getControlColor(Context themedContext) {
        return resolveColor(themedContext, android.R.attr.textColorPrimary);
    }

    /**
     * The primary control colour dimmed by the theme's disabled alpha, for controls that are off.
     */
    public static int getSecondaryControlColor(Context themedContext, int primaryColor) {
        // 0.5 is used when the theme lacks disabledAlpha.
        float alpha = 0.5F;
        TypedValue value = new TypedValue();
        if (themedContext.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true))
            alpha = value.getFloat();
        // Only alpha changes and the RGB stays. For example, opaque black with disabledAlpha 0.3
        // gives round(255 × 0.3) = 77, that is 0x4D000000.
        return ColorUtils.setAlphaComponent(primaryColor, Math.round(Color.alpha(primaryColor) * alpha));
    }

    /**
     * The toolbar's background under the given toolbar theme: its colorPrimary.
     */
    public static int getBackgroundColor(Context context, int theme) {
        // Builds a new themed wrapper on every call.
        return resolveColor(createThemedContext(context, theme), R.attr.colorPrimary);
    }

    /**
     * Black on light colours and white on dark ones.
     */
    public static int getContrastColor(int backgroundColor) {
        // Luminance runs from 0 to 1. White (1.0) gets black text, and pure red (about 0.21) gets
        // white.
        return ColorUtils.calculateLuminance(backgroundColor) > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
