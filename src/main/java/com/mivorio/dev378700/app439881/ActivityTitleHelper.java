package com.mivorio.dev378700.app439881;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

/**
 * The title of a screen as the manifest gives it, for texts such as "Listening to …".
 */
public final class ActivityTitleHelper {

    private ActivityTitleHelper() {
    }

    /**
     * @return the string resource of the activity's label, or of the app's if the activity has none
     */
    public static int getTitleResId(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
            return info.labelRes != 0 ? info.labelRes : info.applicationInfo.labelRes;
        } catch (PackageManager.NameNotFoundException e) {
            return activity.getApplicationInfo().labelRes;
        }
    }

    /**
     * @return the title of that string resource
     */
    public static String getTitle(Context context, int titleResId) {
        return context.getString(titleResId);
    }
}
