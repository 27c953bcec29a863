package com.mivorio.dev378700.app439881;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * What the device offers now: external storage for cached tracks and a network to fetch them.
 */
public final class DeviceState {

    /**
     * The application context; MivorioActivity sets it in onCreate.
     */
    static Context appContext;

    private DeviceState() {
    }

    /**
     * @return true if the external storage is mounted read-write
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return true if a network is connected
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
