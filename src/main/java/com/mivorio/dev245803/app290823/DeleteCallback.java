/*
 * Reports one FileDeleteTask result to the cache service. Success clears the entry's cached flag,
 * sets it READY and broadcasts the deletion; failure broadcasts an error naming the path.
 */
package com.mivorio.dev245803.app290823;

/**
 * Tells the cache service how FileDeleteTask ended for one entry: deleted, the entry is marked not
 * cached and READY and DELETED is broadcast; otherwise an ERROR with a message.
 */
final class DeleteCallback {
    private final AudioCacheService service;
    private final String name;
    private final String path;

    DeleteCallback(AudioCacheService service, String name, String path) {
        this.service = service;
        this.name = name;
        this.path = path;
    }

    void onDeleted(boolean deleted) {
        if (deleted) {
            // The state is updated before the broadcast, so a receiver that queries the service
            // sees the entry as not cached.
            service.setCached(name, false);
            service.setStatus(name, CacheState.READY);
            service.broadcastDeleted(name, path);
        } else {
            service.broadcastErrorMessage(name, "Could not delete " + path);
        }
    }
}
