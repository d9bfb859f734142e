/*
 * Applies the cache saver's result broadcasts to the owning service, acting only when the reported
 * name equals savingFile. Saved, cancelled and error outcomes all announce the outcome and clear
 * the saving state. Each then starts loading any pendingFile that switchTo queued, so a switch to
 * another cache file goes on whether or not the save succeeded.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the results of AudioCacheSaver for the service.
 */

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    public AudioCacheService$AudioCacheSaverReceiver(final AudioCacheService aService) {
        service=aService;
    }

    public void onReceive(Context context, Intent intent) {
        String action=intent.getAction();
        if ("com.mivorio.dev245803.app290823.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String saved=intent.getStringExtra("com.mivorio.dev245803.app290823.extra.FILENAME");
            if (saved!=null && saved.equals(service.savingFile)) {
                service.broadcastSaved(saved);
                service.saving = false;
                // With savingFile empty, saveCache will accept this name again.
                service.savingFile = "";
                // switchTo queues the new file here and saves the current one first; the load
                // waits for this reply so the old cache is written before it is replaced.
                if (service.pendingFile!=null && service.pendingFile.length()>0) {
                    service.loadCache(service.pendingFile);
                    // loadCache already clears pendingFile when it starts that file; this also
                    // clears it when loadCache declines, for example because that name is already
                    // loading.
                    service.pendingFile ="";
                }
            }
        } else if ("com.mivorio.dev245803.app290823.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String cancelled=intent.getStringExtra("com.mivorio.dev245803.app290823.extra.FILENAME");
            if (cancelled!=null && cancelled.equals(service.savingFile)) {
                service.broadcastCancelled(cancelled);
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile!=null && service.pendingFile.length()>0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile ="";
                }
            }
        }  else if ("com.mivorio.dev245803.app290823.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String error=intent.getStringExtra("com.mivorio.dev245803.app290823.extra.FILENAME");
            if (error!=null && error.equals(service.savingFile)) {
                service.broadcastError();
                service.saving = false;
                service.savingFile = "";
                if (service.pendingFile!=null && service.pendingFile.length()>0) {
                    service.loadCache(service.pendingFile);
                    service.pendingFile ="";
                }
            }
        }
    }
}
