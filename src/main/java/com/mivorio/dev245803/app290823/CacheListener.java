/*
 * AudioCacheMap.setStatus calls it only on real changes, holding the map's lock.
 */
package com.mivorio.dev245803.app290823;

/**
 * Told by a CacheStore when an entry's state changes.
 */
public interface CacheListener {
    void onStatusChanged(String key, CacheState status);
}
