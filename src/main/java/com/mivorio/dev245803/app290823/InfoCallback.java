package com.mivorio.dev245803.app290823;

/** Receives a file's tags from AssetFileLoadTask or UriLoadTask, on the main thread. */
interface InfoCallback {
    /** The tags, or null when the file could not be read. */
    void onInfoLoaded(TrackInfo info);
}
