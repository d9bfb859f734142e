/*
 * Hands the bound cache service to the screen, points it at this screen's cache file and starts a
 * sync pass; on disconnect it clears the screen's cache state.
 */
package com.mivorio.dev245803.app290823;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioCacheConnection implements ServiceConnection {
    final Radio40343 radio;

    RadioCacheConnection(Radio40343 r) {
        radio = r;
    }

    @Override
    public final void onServiceConnected(ComponentName cname, IBinder ibinder) {
        WeakLocalBinder binder = (WeakLocalBinder) ibinder;
        radio.audioCacheService = (AudioCacheService) binder.getTarget();
        radio.cacheBound = true;
        radio.audioCacheService.switchTo("Radio40343_cache.dat");
        // A fresh task is made on each connect, since an AsyncTask runs only once, and its radio
        // is set before execute.
        radio.cacheSyncTask = new CacheSyncTask();
        radio.cacheSyncTask.radio = radio;
        radio.cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName cname) {
        radio.cacheBound = false;
        Radio40343.clearCacheState(radio);
    }
}
