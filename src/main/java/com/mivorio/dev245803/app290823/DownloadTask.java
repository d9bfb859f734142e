/*
 * Lets FileDownloader stop one download and hear its progress, which it relays tagged with the
 * source address.
 */
package com.mivorio.dev245803.app290823;

/**
 * One running download of FileDownloader: DownloadHelper stops when cancelled is set and reports
 * its progress through it as FileDownloader's PROGRESS broadcast.
 */
final class DownloadTask {
    /**
     * Volatile so that a cancel set on another thread is seen by the copy loop.
     */
    volatile boolean cancelled;
    private final FileDownloader downloader;
    private final String from;

    DownloadTask(FileDownloader downloader, String from) {
        this.downloader = downloader;
        this.from = from;
    }

    void reportProgress(long done, long total) {
        downloader.broadcastProgress(from, done, total);
    }
}
