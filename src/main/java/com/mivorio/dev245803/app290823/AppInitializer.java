/*
 * Runs ConnectivityChecker.init once per process, whichever screen calls first.
 */
package com.mivorio.dev245803.app290823;

import android.app.Activity;

/**
 * The app's one-time set-up, called at the end of each screen's onCreate: it hands
 * ConnectivityChecker the application Context for its context-less checks. Later calls do
 * nothing.
 */
public final class AppInitializer {

    /**
     * Static, so it lasts as long as the process; a new process runs the set-up again.
     */
    private static boolean initialized;

    public static void init(Activity activity) {
        if (!initialized) {
            ConnectivityChecker.init(activity);
            initialized = true;
        }
    }
}
