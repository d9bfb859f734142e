/*
 * Answers network questions from static methods. init keeps an application context, and both
 * checks read the active network through it. A missing context, manager or network counts as
 * offline.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Static network checks for callers that have no Context at hand. Both answer false until init
 * has been given a Context; the cache service gives it its own in onCreate.
 */
public final class ConnectivityChecker {
    private static Context context;

    public static void init(Context aContext) {
        // Only the application context is kept, so the static field never holds the activity or
        // service passed in.
        context = aContext.getApplicationContext();
    }

    private static NetworkInfo activeNetwork() {
        if (context == null) return null;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, and isAvailable and isWifi
        // then answer false.
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /** True when a network is connected. */
    public static boolean isAvailable() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected();
    }

    /** True when the connected network is Wi-Fi. */
    public static boolean isWifi() {
        NetworkInfo network = activeNetwork();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
