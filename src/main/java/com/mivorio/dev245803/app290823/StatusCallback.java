package com.mivorio.dev245803.app290823;

/** Receives a live stream's server status from RingtoneLoadTask, on the main thread. */
interface StatusCallback {
    /** The status, or StreamStatus.empty() when the server could not be read. */
    void onStatus(StreamStatus status);
}
