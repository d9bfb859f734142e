/*
 * Immutable holder for one status reading from a stream server. RingtoneLoadTask builds it from
 * the seven page values, and the stream-info dialog handler reads it. Failure is signalled by one
 * shared EMPTY instance, which callers recognise by identity, not by its zero fields.
 */
package com.mivorio.dev245803.app290823;

/**
 * The status a SHOUTcast-style server gives of its stream: the seven values of its 7.html page.
 */
final class StreamStatus {
    /**
     * Compared by reference, so a parsed page of all zeros with an empty title is a distinct
     * object and still counts as data.
     */
    private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String title;

    /** The values in the page's order. */
    StreamStatus(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String title) {
        // Parameter order follows the page: status comes second and unique listeners fifth, unlike
        // the order the dialog prints them in.
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /** The one status that stands for a server that could not be read. */
    static StreamStatus empty() {
        return EMPTY;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    /** 0 when the stream is offline. */
    int getStatus() {
        return status;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    /** In kbit/s. */
    int getBitrate() {
        return bitrate;
    }

    /** The song now playing, "" when there is none. */
    String getTitle() {
        return title;
    }
}
