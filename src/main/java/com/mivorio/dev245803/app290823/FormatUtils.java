/*
 * Holds formatting helpers: parallel unit tables for byte sizes and a converter from a millisecond
 * count to clock-style text.
 */
package com.mivorio.dev245803.app290823;

public final class FormatUtils {
    /**
     * Parallel to BYTE_SIZES, largest first: index i names the unit whose size in bytes is
     * BYTE_SIZES[i].
     */
    static final String[] BYTE_UNIT_NAMES = new String[]{"TB", "GB", "MB", "KB", "bytes"};
    static final long[] BYTE_SIZES = {0x10000000000L, 0x40000000L, 0x100000L, 1024L, 1L};

    public static String formatDuration(int duration) {
        int seconds = duration / 1000;
        // Seconds are truncated, so 3,725,000 ms gives 3725 s and "1:02:05", 65,000 ms gives
        // "1:05", and anything under one second or negative gives "0:00".
        if (seconds >= 3600)
            return String.format("%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        if (seconds > 0)
            return String.format("%d:%02d", seconds / 60, seconds % 60);
        else
            return "0:00";
    }
}
