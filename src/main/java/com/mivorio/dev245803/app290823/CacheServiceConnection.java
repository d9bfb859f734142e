/*
 * On connect, takes the AudioCacheService from the binder and marks the cache available. It
 * switches the cache to its named data file and starts a new Radio40341CacheSyncTask, with the
 * radio assigned before execute. On disconnect it clears the flag and lets the radio react through
 * onCacheServiceLost.
 */
package com.mivorio.dev245803.app290823;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection
    implements ServiceConnection
{
    final Radio40341 radio;
    
    CacheServiceConnection(Radio40341 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName cName, IBinder service)
    {
        radio.cacheService = (AudioCacheService)((WeakLocalBinder)service).getTarget();
        radio.cacheAvailable = true;
        radio.cacheService.switchTo("Radio40341_cache.dat");
        radio.cacheSyncTask = new Radio40341CacheSyncTask();
        radio.cacheSyncTask.radio = radio;
        radio.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.cacheAvailable = false;
        radio.onCacheServiceLost();
    }
}
