/*
 * Walks the screen's playlist on a background thread and brings each item's cache entry in line
 * with connectivity and with the audio service's playback. Cached flags are cleared for items not
 * kept on Wi-Fi, and queued items are downloaded when online. When the service plays this same
 * playlist, the current item's status becomes playing, streaming or paused, while stale playing or
 * streaming marks on other items become stopped. The result says whether any entry changed, and
 * onPostExecute then refreshes the list adapter on the main thread.
 */
package com.mivorio.dev245803.app290823;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class CacheSyncTask extends AsyncTask {
    /**
     * Must be assigned before execute, because doInBackground dereferences it at once.
     */
    RadioListActivity radio;

    @Override
    protected final Object doInBackground(Object[] params) {
        boolean updated = false;
        // The playlist is read once: the screen may replace it on the main thread meanwhile.
        Playlist playlist = radio.playlist;
        if (playlist != null && radio.audioCacheService != null) {
            // Connectivity is sampled once per pass, so a change partway through the walk is only
            // seen on the next run.
            boolean onWifi = ConnectivityChecker.isWifi();
            boolean online = ConnectivityChecker.isAvailable();
            if (radio.audioService != null) {
                Playlist currentPlaylist = radio.audioService.getPlaylist();
                // Playback status is applied only when the service holds a playlist matching this
                // one; otherwise currentItem is the none placeholder and no item counts as
                // current.
                boolean usePlayback = playlist
                        .matches(currentPlaylist);
                AudioItem currentItem = usePlayback ? radio.audioService
                        .getCurrentItem() : AudioItem.none();
                int itemCount = playlist.size();
                int index = 0;
                boolean cancelled = isCancelled();
                // Cancellation is rechecked after each item, so cancel stops the walk between
                // items and the partial result is still returned.
                while (index < itemCount && !cancelled) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String itemUrl = item.getUri();
                        boolean isCurrent = AudioItem.isSameTrack(item, currentItem);
                        if (radio.audioCacheService.hasItem(itemUrl)) {
                            CacheItem cacheInfo = radio.audioCacheService
                                    .getItem(itemUrl);
                            // A cached item is un-cached unless Wi-Fi is on and isCached
                            // reports it. Off Wi-Fi, every cached item is un-cached.
                            if (cacheInfo.isCached()) {
                                boolean inUse = onWifi
                                        && radio.isCached(itemUrl);
                                if (!inUse) {
                                    radio.audioCacheService.setCached(itemUrl,
                                            false);
                                    updated = true;
                                }
                            }
                            CacheState cacheState = cacheInfo.getState();
                            // Queued items start downloading only when online, cacheable, and not
                            // a live stream.
                            if (online && cacheState == CacheState.QUEUED) {
                                if (item.isDownloadable()
                                        && !item.getTrackType().isLiveStream()) {
                                    radio.audioCacheService.download(
                                            item.getUri(), false, false);
                                }
                            } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                    && (!usePlayback || !isCurrent)) {
                                // A playing or streaming mark is stale when this item is not the
                                // service's current track, so it is reset to stopped.
                                radio.audioCacheService.setStatus(itemUrl,
                                        CacheState.STOPPED);
                                updated = true;
                            }
                        }
                        // Runs whether or not the item had a cache entry, so the current track's
                        // status is written on each pass; a service that is neither playing nor
                        // paused leaves it untouched.
                        if (usePlayback && isCurrent) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(itemUrl,
                                            CacheState.STREAMING);
                                    updated = true;
                                } else {
                                    radio.audioCacheService.setStatus(itemUrl,
                                            CacheState.PLAYING);
                                    updated = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(itemUrl,
                                        CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                    index++;
                    cancelled = isCancelled();
                }
            } else {
                // Without the audio service only the cached-flag rule applies: no downloads start
                // and no statuses change.
                int itemCount = playlist.size();
                int index = 0;
                boolean cancelled = isCancelled();
                while (index < itemCount && !cancelled) {
                    AudioItem item = playlist.getItem(index);
                    if (item != null) {
                        String itemUrl = item.getUri();
                        if (radio.audioCacheService.hasItem(itemUrl)
                                && radio.audioCacheService.getItem(itemUrl)
                                        .isCached()) {
                            boolean inUse = onWifi
                                    && radio.isCached(itemUrl);
                            if (!inUse) {
                                radio.audioCacheService.setCached(itemUrl,
                                        false);
                                updated = true;
                            }
                        }
                    }
                    index++;
                    cancelled = isCancelled();
                }
            }
        }
        // Boxed as a Boolean for onPostExecute, and also false when there is no playlist or no
        // cache service.
        return updated;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object state) {
        boolean updated = ((Boolean) state).booleanValue();
        // The adapter is notified only when something changed and the task was not cancelled,
        // which avoids redundant list redraws.
        if (!isCancelled() && updated) {
            BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
