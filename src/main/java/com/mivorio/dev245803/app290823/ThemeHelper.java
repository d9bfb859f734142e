/*
 * Collects the theming that the station screens share. A screen reads the theme colour once with
 * getThemeStyle, passes that int to applyStyle when it sets up its action bar, and passes it to
 * updateStyle later, which skips a null bar. getTitle supplies the fallback name for share text,
 * and handleOptionsItem is the hook for options items a screen leaves alone; it never consumes
 * one.
 */
package com.mivorio.dev245803.app290823;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * The app's theme as the station screens use it: one colour for the action bar, the app's title
 * for the share text, and the app-wide options items.
 */
public final class ThemeHelper {

    /**
     * The app's theme colour (ARGB). The screens keep it and hand it back to the calls below.
     */
    public static int getThemeStyle(Context context) {
        // getColor throws Resources.NotFoundException when the id has no colour, so
        // R.color.theme_color must be defined.
        return context.getResources().getColor(R.color.theme_color);
    }

    public static void setHomeAsUp(ActionBar actionBar, boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    /**
     * Paints the action bar in the theme colour.
     */
    public static void applyStyle(ActionBar actionBar, int themeColor) {
        // Each call builds a new ColorDrawable, so no two action bars share one drawable instance.
        actionBar.setBackgroundDrawable(new ColorDrawable(themeColor));
    }

    /**
     * Paints it again in onStart, where the action bar may be null.
     */
    public static void updateStyle(ActionBar actionBar, int themeColor) {
        if (actionBar != null) {
            applyStyle(actionBar, themeColor);
        }
    }

    /**
     * The app's name, which the share text uses when no track is named.
     */
    public static String getTitle(Context context, int themeColor) {
        return context.getString(R.string.app_name);
    }

    /**
     * Gets the options items that a screen did not consume. default_options_menu holds only
     * refresh, which every screen handles itself, so none is left here.
     */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        return false;
    }
}
