/*
 * Checks every playlist entry's record in the audio cache service against network and playback
 * state off the main thread, and redraws the list when any record was written. Through radio it
 * reads playlist, audioCacheService and audioService, so radio must be set before execute. With an
 * audio service it also stops stale PLAYING or STREAMING marks, starts queued downloads while
 * online, and mirrors the service's playing, streaming or paused state onto the current track.
 * Without one it only clears cached flags.
 */
package com.mivorio.dev245803.app290823;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio40342CacheSyncTask extends AsyncTask
{
    /**
     * Owner screen; read in both doInBackground and onPostExecute with no null check.
     */
    Radio40342 radio;
    @Override
    protected Object doInBackground(final Object[] args)
    {
        boolean changed = false;
        // The playlist is read once: the screen may replace it on the main thread meanwhile.
        final Playlist playlist = radio.playlist;
        if (playlist != null && radio.audioCacheService != null)
        {
            // Both network flags are read once, so all entries in a pass share the same Wi-Fi and
            // connectivity view.
            final boolean wifi = com.mivorio.dev245803.app290823.ConnectivityChecker.isWifi();
            final boolean online = com.mivorio.dev245803.app290823.ConnectivityChecker.isAvailable();
            if (radio.audioService != null)
            {
                // If the service is playing another playlist, matches is false and audioItem
                // becomes AudioItem.none(). Then no entry gets a fresh status, and any PLAYING or
                // STREAMING mark is set to STOPPED.
                boolean matches = playlist.matches(radio.audioService.getPlaylist());
                com.mivorio.dev245803.app290823.AudioItem audioItem = (matches ? radio.audioService.getCurrentItem() : com.mivorio.dev245803.app290823.AudioItem.none());
                final int total = playlist.size();
                for (int i=0; i<total; i++)
                {
                    // Checked per entry. A cancelled AsyncTask goes to the empty onCancelled, not
                    // onPostExecute, so whatever was found so far is dropped.
                    if (isCancelled())
                        break;
                    
                    final com.mivorio.dev245803.app290823.AudioItem item = playlist.getItem(i);
                    if (item != null)
                    {
                        final String id = item.getUri();
                        final boolean same = AudioItem.isSameTrack(item, audioItem);
                        if (radio.audioCacheService.hasItem(id))
                        {
                            final CacheItem cacheItem = radio.audioCacheService.getItem(id);
                            
                            // A cached item loses its flag when not on Wi-Fi, or when
                            // its file is missing on disk (isTrackCached).
                            if (cacheItem.isCached() && (!wifi || !radio.isTrackCached(id)))
                            {
                                radio.audioCacheService.setCached(id, false);
                                changed = true;
                            }
                            
                            final CacheState state = cacheItem.getState();
                            // While online, a queued item starts downloading only if it is
                            // cacheable and its source is not streamable. This does not set
                            // changed.
                            if (online && state == CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.getTrackType().isLiveStream())
                                    radio.audioCacheService.download(item.getUri(), false, false);
                            }
                            else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
                            {
                                // Example: after the service moves from track A to track B in this
                                // list, A still marked PLAYING has same false and is set to
                                // STOPPED, and B is written below.
                                if (!matches || !same)
                                {
                                    radio.audioCacheService.setStatus(id, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                    
                        // Not nested in the hasItem test, so the current track's status is written
                        // even when it has no cache record. When the service is neither playing
                        // nor paused, nothing is written.
                        if (matches && same)
                        {
                            if (radio.audioService.isPlaying())
                            {
                                // Nested inside the playing case, so a playing stream is marked
                                // STREAMING and never PLAYING.
                                if (radio.audioService.isStreaming())
                                {
                                    radio.audioCacheService.setStatus(id, CacheState.STREAMING);
                                    changed = true;
                                }
                                else
                                {
                                    radio.audioCacheService.setStatus(id, CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else if (radio.audioService.isPaused())
                            {
                                radio.audioCacheService.setStatus(id, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                // No audio service means no current track, so only the Wi-Fi and on-disk test
                // runs; queued downloads and playback marks are untouched.
                final int total = playlist.size();
                for (int i=0; i<total; i++)
                {
                    if (isCancelled())
                        break;
                    
                    final com.mivorio.dev245803.app290823.AudioItem item = playlist.getItem(i);
                    if (item != null)
                    {
                        final String id = item.getUri();
                        if (radio.audioCacheService.hasItem(id))
                        {
                            final CacheItem cacheItem = radio.audioCacheService.getItem(id);
                            if (cacheItem.isCached() && (!wifi || !radio.isTrackCached(id)))
                            {
                                radio.audioCacheService.setCached(id, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        }
        
        return new Boolean(changed);
    }
    @Override
    protected void onCancelled()
    {
    }
    @Override
    protected void onPostExecute(final Object result)
    {
        final Boolean value = (Boolean)result;
        // Redraws only when the pass wrote something; a missing adapter is skipped.
        if (!isCancelled() && value.booleanValue())
        {
            final BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
}
