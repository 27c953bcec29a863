package com.mivorio.dev378700.app439881;

import android.app.Activity;
import android.content.Context;

/**
 * The screen's name as Audio55642 asks for it; see {@link ActivityTitleHelper}.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /**
     * @return the string resource of the activity's title
     */
    public static int getAccentColor(Activity activity) {
        return ActivityTitleHelper.getTitleResId(activity);
    }

    /**
     * @return the title of that string resource
     */
    public static String getAppName(Context context, int titleResId) {
        return ActivityTitleHelper.getTitle(context, titleResId);
    }
}
