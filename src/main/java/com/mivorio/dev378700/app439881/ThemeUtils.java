package com.mivorio.dev378700.app439881;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours from the theme. The screens colour their controls from the toolbar style
 * (R.attr.toolbar_theme): the primary colour contrasts with the style's background, the
 * secondary colour is the blend of the two.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * @return the resource the theme attribute points at, 0 if the theme does not set it
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @param styleRes a toolbar style or theme overlay
     * @return the background colour of a toolbar in that style (its colorPrimary)
     */
    public static int resolveTheme(Context context, int styleRes) {
        return getAttrColor(new ContextThemeWrapper(context, styleRes), R.attr.colorPrimary);
    }

    /**
     * @return white or black, whichever reads better on the background colour
     */
    public static int getPrimaryColor(int background) {
        int luma = (299 * Color.red(background) + 587 * Color.green(background) + 114 * Color.blue(background)) / 1000;
        return luma > 150 ? Color.BLACK : Color.WHITE;
    }

    /**
     * @return the blend, half and half, of the background and the primary colour
     */
    public static int getSecondaryColor(int background, int primary) {
        return Color.rgb((Color.red(background) + Color.red(primary)) / 2,
                (Color.green(background) + Color.green(primary)) / 2,
                (Color.blue(background) + Color.blue(primary)) / 2);
    }

    /**
     * @return the colour the theme attribute holds
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
