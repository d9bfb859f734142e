/*
 * Lists the states a playlist manager reports while loading, expanding and saving, including each
 * stage's error and cancel outcome.
 */
package com.mivorio.dev245803.app290823;

/**
 * Where a playlist manager stands. Stored by name() in preferences and broadcasts, read back with
 * valueOf, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
