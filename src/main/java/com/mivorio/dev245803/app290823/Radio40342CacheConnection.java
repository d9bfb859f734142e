/*
 * Connects the screen to the audio cache service. On connect it stores the service, selects this
 * screen's cache file, and starts a background sync of the playlist's cache state.
 */
package com.mivorio.dev245803.app290823;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio40342CacheConnection implements ServiceConnection
{
    final Radio40342 radio;
    Radio40342CacheConnection(final Radio40342 owner)
    {
        radio = owner;
    }
    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service)
    {
        radio.audioCacheService = (AudioCacheService)((WeakLocalBinder)service).getTarget();
        radio.cacheBound = true;
        // The file is selected before the sync task is executed, so the task's lookups run after
        // switchTo.
        radio.audioCacheService.switchTo("Radio40342_cache.dat");
        radio.playlistTask = new Radio40342CacheSyncTask();
        // The task reads radio as soon as doInBackground starts, so it must be set before execute.
        radio.playlistTask.radio = radio;
        radio.playlistTask.execute();
    }
    @Override
    public void onServiceDisconnected(final ComponentName arg0)
    {
        radio.cacheBound = false;
        // On disconnect, the cache service is dropped and the rows redrawn.
        radio.onCacheServiceLost();
    }
}
