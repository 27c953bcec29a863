package com.mivorio.dev378700.app439881;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which this build cannot reach: the ad slot stays empty and each
 * call is logged.
 */
public final class AdHelper {

    private static final String TAG = "AdHelper";

    private AdHelper() {
    }

    /**
     * Would load an ad into the slot; leaves it empty.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        Log.d(TAG, "loadAd " + activity.getClass().getSimpleName());
    }

    /**
     * Would reset the ad state when a screen restarts.
     */
    public static void reset() {
        Log.d(TAG, "reset");
    }
}
