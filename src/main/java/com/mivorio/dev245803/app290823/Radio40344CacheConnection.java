/*
 * Binds Radio40344 to the audio cache service. On connect it stores the service, marks it bound,
 * points it at this screen's cache file and starts a new CacheSyncTask for the screen. On
 * disconnect it drops the service through clearCacheState, which redraws the rows.
 */
package com.mivorio.dev245803.app290823;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Receives the cache service binding and points it at Radio40344's own cache file.
 */
final class Radio40344CacheConnection implements ServiceConnection {
    final Radio40344 radio;

    Radio40344CacheConnection(Radio40344 r) {
        radio = r;
    }

    @Override
    public final void onServiceConnected(ComponentName cname, IBinder ibinder) {
        // The cast holds only for a binder of type WeakLocalBinder; any other binder throws
        // ClassCastException here.
        WeakLocalBinder binder = (WeakLocalBinder) ibinder;
        radio.audioCacheService = (AudioCacheService) binder.getTarget();
        radio.cacheBound = true;
        // A fixed per-activity file name keeps this cache record apart from the other activity's.
        radio.audioCacheService.switchTo("Radio40344_cache.dat");
        // switchTo is called before the sync task is created and executed, and a fresh task is
        // built on every connect.
        radio.cacheSyncTask = new CacheSyncTask();
        radio.cacheSyncTask.radio = radio;
        radio.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName cname) {
        // Losing the cache service clears cacheBound and the cache state.
        radio.cacheBound = false;
        Radio40344.clearCacheState(radio);
    }
}
