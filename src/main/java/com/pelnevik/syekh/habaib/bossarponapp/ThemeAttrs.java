/*
 * Static helpers that resolve theme attributes to colours or resource ids, either through a
 * context's own theme or through a theme built from a single style.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and styles from themes. */
public final class ThemeAttrs {
    private ThemeAttrs() {
    }

    /** The colour the context's theme gives the attribute, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references down to a final value.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour given as a resource reference is loaded from resources; a literal colour is
        // already in data as ARGB.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The resource (a style, for example) the context's theme gives the attribute, or 0. */
    public static int resolveAttrId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A theme made of the style alone. */
    public static Resources.Theme getThemeById(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // newTheme starts empty, so the result holds only this style's attributes.
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The theme's primary text colour. */
    public static int getDefaultColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, -1);
    }

    /** The theme's accent colour, or the fallback when it has none. */
    public static int getAccentColor(Resources.Theme theme, int fallback) {
        return getColor(theme, R.attr.colorAccent, fallback);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        // The array has one entry, so index 0 is the requested attribute; it is read before
        // recycle returns the array to the pool.
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
