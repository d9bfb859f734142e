/*
 * A string-keyed store of cache entries: callers look up an entry, its state and its file paths,
 * update its progress, state, path and cached flag, and register one listener for changes.
 */
package com.mivorio.dev245803.app290823;

/**
 * Entries of the audio cache, keyed by the track's URL.
 */
public interface CacheStore {
    boolean hasItem(String key);
    CacheItem getItem(String key);
    boolean isCached(String key);
    CacheState getStatus(String key);
    String getFilePath(String key);
    String getAlternatePath(String key);
    String createFilePath(String key);
    String getCachePath();
    void setProgress(String key, int progress);
    void setStatus(String key, CacheState status);
    void setProgressAndStatus(String key, int progress, CacheState status);
    void setPath(String key, String path);
    void setCached(String key, boolean cached);
    void setListener(CacheListener listener);
}
