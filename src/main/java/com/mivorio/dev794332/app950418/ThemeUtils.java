/*
 * Turns theme attributes into style ids, themed contexts and ARGB text colours. Callers get a
 * style id, wrap a context with it, then read its text colour and pass that to getDimmedColor.
 * Both colour reads go through getAttributeColor, whose 0 means nothing usable and triggers their
 * fallbacks.
 */
package com.mivorio.dev794332.app950418;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for the pages' control colours: a theme attribute's style, a context with that
 * style, and its normal and dimmed text colours.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The style resource a theme attribute names, or 0 when it is unset. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so references are followed and resourceId is the final style; a
        // failed resolve gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** A context themed with the given style. */
    static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /** The themed context's primary text colour, 87% white when it has none. */
    static int getTextColor(Context themed) {
        int color = getAttributeColor(themed, android.R.attr.textColorPrimary);
        // A colour that really resolves to 0 (transparent black) is also treated as unset and
        // replaced.
        return color != 0 ? color : 0xDFFFFFFF;
    }

    /** The themed context's secondary text colour, else the colour at half its alpha. */
    static int getDimmedColor(Context themed, int color) {
        int dimmed = getAttributeColor(themed, android.R.attr.textColorSecondary);
        // Shifting right 25 then left 24 halves the alpha byte and keeps RGB: 0xDFFFFFFF becomes
        // 0x6FFFFFFF, alpha 223 to 111.
        return dimmed != 0 ? dimmed : (color & 0x00FFFFFF) | ((color >>> 25) << 24);
    }

    /** The colour a theme attribute resolves to (a colour or a colour state list's default), or 0. */
    static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        // A colour literal carries its ARGB in data; anything else is read as a colour state list,
        // if it names a resource.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) return value.data;
        return value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId, context.getTheme()).getDefaultColor() : 0;
    }
}
