/*
 * Constants are saved and parcelled by name, so renaming one breaks older cache files and parcels.
 */
package com.mivorio.dev245803.app290823;

/**
 * State of a cache entry. The cache service sets the download states; the screens' sync tasks set
 * the playback states. NONE is the state of an unknown entry.
 */
public enum CacheState {
    NONE,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    READY,
    CANCELLED,
    ERROR,
    PLAYING,
    STREAMING,
    PAUSED,
    STOPPED;
}
