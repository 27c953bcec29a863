package com.mivorio.dev378700.app439881;

import android.util.Log;

/**
 * Stand-in for the analytics service, which this build cannot reach: each event is logged.
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    /**
     * Logs the event.
     */
    public static void logEvent(String category, String action, String label) {
        Log.i(TAG, category + " / " + action + " / " + label);
    }
}
