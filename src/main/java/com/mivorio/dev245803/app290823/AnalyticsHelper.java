/*
 * Static lifecycle and session hooks that every screen calls from its own lifecycle methods. The
 * bodies are empty and static, so the hooks need no instance, keep no state and impose no order on
 * their callers.
 */
package com.mivorio.dev245803.app290823;

import android.app.Activity;

/**
 * A plain stand-in: the screens report their lifecycle here, but no analytics service is named
 * anywhere in the app, so each hook does nothing.
 */
public final class AnalyticsHelper {

    public static void onCreate(Activity activity) {
    }

    public static void onStart(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    /**
     * The session hooks take no Activity, unlike the lifecycle ones.
     */
    public static void pauseSession() {
    }

    public static void onPause(Activity activity) {
    }

    public static void stopSession() {
    }

    public static void restartSession() {
    }

    public static void onBackPressed(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }
}
