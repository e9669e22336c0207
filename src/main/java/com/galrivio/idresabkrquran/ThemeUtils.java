/*
 * Reads colours, resource ids and the app name from the current theme or a given style, and
 * derives toolbar control colours from them. getThemeStyle judges a style dark when its primary
 * text colour is light and returns 1 or 0. That value picks the primary control colour, and
 * getSecondaryColorForTheme derives the dimmer one from it. A missing attribute gives 0 or a
 * default instead of an error.
 */
package com.galrivio.idresabkrquran;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and names from the app's theme.
 */
public final class ThemeUtils {
    /** Foreground colours on a dark and on a light toolbar. */
    private static final int ON_DARK = 0xffffffff;
    /**
     * Black at alpha 0xde (222 of 255, about 87%). It is also getThemeStyle's fallback, so a style
     * without a primary text colour counts as light.
     */
    private static final int ON_LIGHT = 0xde000000;

    private ThemeUtils() {
    }

    /** The resource an attribute of the current theme points at, or 0. */
    public static int resolveToolbarTheme(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of references is followed to its end. 0 is never a valid
        // resource id, so it marks a missing attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A colour attribute of the current theme, or 0. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The theme's primary colour. */
    public static int getDefaultColor(Context context) {
        return resolveColor(context, R.attr.colorPrimary);
    }

    /** The app's name, shown when there is nothing more specific to say. */
    public static String getDisplayName(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }

    /**
     * Whether a toolbar theme is dark (its text is light): 1 for dark, 0 for light.
     */
    public static int getThemeStyle(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, ON_LIGHT);
        a.recycle();
        // White text gives luminance 255, above 128, so the result is 1 (dark); ON_LIGHT's black
        // gives 0.
        return isLight(color) ? 1 : 0;
    }

    /** The controls' colour on a toolbar of that style. */
    public static int getPrimaryColorForTheme(int themeStyle) {
        return themeStyle == 1 ? ON_DARK : ON_LIGHT;
    }

    /** The dimmer colour of inactive controls: the primary at about half its opacity. */
    public static int getSecondaryColorForTheme(int themeStyle, int primaryColor) {
        // The primary's own alpha is dropped: ON_LIGHT 0xde000000 becomes 0x8a000000, alpha 138 of
        // 255, about 54%.
        return (primaryColor & 0x00ffffff) | 0x8a000000;
    }

    /** The popup theme of a toolbar theme, or the toolbar theme itself when it has none. */
    public static int resolveThemeData(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.popupTheme});
        int popupTheme = a.getResourceId(0, themeResId);
        a.recycle();
        return popupTheme;
    }

    /** The colour of text on a theme: light on a dark theme, dark on a light one. */
    public static int getThemeColor(int themeResId) {
        return themeResId == R.style.ThemeOverlay_AppCompat_Dark
                || themeResId == R.style.ThemeOverlay_AppCompat_Dark_ActionBar ? ON_DARK : ON_LIGHT;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private static boolean isLight(int color) {
        int r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
        // The 299/587/114 luma weights sum to 1000, so dividing by 1000 leaves 0..255. Alpha is
        // ignored, and exactly 128 counts as dark.
        return (r * 299 + g * 587 + b * 114) / 1000 > 128;
    }
}
