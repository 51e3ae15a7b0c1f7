/*
 * Answers online checks from the active network that ConnectivityManager reports. context must be
 * set before either method is called.
 */
package com.pelnevik.syekh.habaib.bossarponapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is online. The application context is set by AudioCacheService.onCreate.
 */
public class ConnectivityUtil {
    /**
     * Package-private so the cache service can set it. Until then it is null, and both checks
     * would throw.
     */
    static Context context;

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Returns false when there is no active network at all, for example in airplane mode.
        return info != null && info.isConnected();
    }

    /** Online through Wi-Fi. */
    public static boolean isWifiConnected() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A connected mobile network gives false here.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
