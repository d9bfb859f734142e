/*
 * Bridges the CacheListener callback to the service: every status change for a key is passed
 * straight to broadcastStatusChange.
 */
package com.mivorio.dev245803.app290823;

/**
 * Relays the cache map's state changes as the service's STATUS_CHANGE broadcast.
 */
final class ListenerAdapter implements CacheListener {
    private final AudioCacheService service;

    ListenerAdapter(AudioCacheService service) {
        this.service = service;
    }

    public void onStatusChanged(String key, CacheState status) {
        service.broadcastStatusChange(key, status);
    }
}
