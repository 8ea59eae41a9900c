/*
 * Answers whether a network is connected. init stores the application context once, and each
 * isAvailable call reads it and asks ConnectivityManager for the active network.
 */
package com.evretec.slapping.sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. It asks through the application context that
 * the audio cache service hands it when it starts.
 */
final class ConnectivityChecker {
    /**
     * volatile, so a context that init stores on one thread is seen by isAvailable on another.
     */
    private static volatile Context appContext;

    private ConnectivityChecker() {
    }

    static void init(final Context context) {
        appContext = context.getApplicationContext();
    }

    /** False until init was called. */
    static boolean isAvailable() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
