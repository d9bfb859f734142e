/*
 * Applies the cache loader's result broadcasts to the owning service, acting only when the
 * reported file name equals the service's loadingFile. A stale reply for another name is ignored,
 * so it cannot overwrite a newer load. On success it installs the cache carried in the intent,
 * clears a matching pendingFile and announces the load. On cancel or error it announces that
 * outcome. Every accepted reply ends by clearing the service's loading state.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the results of AudioCacheLoader for the service.
 */

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    public AudioCacheService$AudioCacheLoaderReceiver(final AudioCacheService aService) {
        service=aService;
    }

    public void onReceive(Context context, Intent intent) {
        String action=intent.getAction();
        if ("com.mivorio.dev245803.app290823.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String loaded=intent.getStringExtra("com.mivorio.dev245803.app290823.extra.FILENAME");
            // loadedFile is set before the cache is swapped, so switchTo treats this file as
            // current from now on.
            if (loaded!=null && loaded.equals(service.loadingFile)) {
                service.loadedFile = loaded;
                service.cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev245803.app290823.extra.AUDIO_CACHE");
                if (loaded.equals(service.pendingFile)) service.pendingFile ="";
                // The cache taken from the extra replaces the old map, so it gets its own
                // ListenerAdapter, as onCreate does for the first map.
                service.cache.setListener(new ListenerAdapter(service));
                service.broadcastLoaded(loaded);
                // Clearing loadingFile lets loadCache accept this same name again, since it
                // refuses a name equal to loadingFile.
                service.loading = false;
                service.loadingFile = "";
            }
        } else if ("com.mivorio.dev245803.app290823.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String cancelled=intent.getStringExtra("com.mivorio.dev245803.app290823.extra.FILENAME");
            if (cancelled!=null && cancelled.equals(service.loadingFile)) {
                service.broadcastCancelled(cancelled);
                service.loading = false;
                service.loadingFile = "";
            }
        }  else if ("com.mivorio.dev245803.app290823.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String error=intent.getStringExtra("com.mivorio.dev245803.app290823.extra.FILENAME");
            if (error!=null && error.equals(service.loadingFile)) {
                service.broadcastError();
                service.loading = false;
                service.loadingFile = "";
            }
        }
    }
}
