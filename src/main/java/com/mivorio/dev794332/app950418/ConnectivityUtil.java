/*
 * Answers the app's network and cache questions statically through the application context, so
 * callers need no Context of their own.
 */
package com.mivorio.dev794332.app950418;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static checks of the network and of the audio cache, through the application context; each is
 * false while there is no context.
 */
public final class ConnectivityUtil {
    private ConnectivityUtil() {
    }

    /** A network connection is up. */
    public static boolean isAvailable() {
        Context context = MivorioApplication.getAppContext();
        // Before the application context is set there is no service to ask, so the network counts
        // as down.
        if (context == null) {
            return false;
        }
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network gives null, which also counts as down.
        return info != null && info.isConnected();
    }

    /** Cached files count: the cache lives in the app's own storage, which is there with the app. */
    public static boolean isCacheUsable() {
        return MivorioApplication.getAppContext() != null;
    }

    /** Queued downloads may be started again: a network connection is up. */
    public static boolean isDownloadAllowed() {
        return isAvailable();
    }
}
