package com.mivorio.dev378700.app439881;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the cache. AudioCacheService gives it the application context when it starts.
 */
public final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    static void init(Context c) {
        context = c.getApplicationContext();
    }

    /** True when a network is connected. */
    public static boolean isValidConnection() {
        if (context == null) {
            return false;
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True: downloaded files are kept in the cache (there is no setting that turns this off). */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Queued downloads go ahead while a network is connected. */
    public static boolean isAutoDownloadEnabled() {
        return isValidConnection();
    }
}
