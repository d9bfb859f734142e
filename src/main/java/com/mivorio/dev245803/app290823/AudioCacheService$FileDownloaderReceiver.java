/*
 * Turns the file downloader's broadcasts into cache item states, keyed by the source URI extra,
 * and passes some of them on as the service's own broadcasts. A null or empty URI, or one the
 * cache has no item for, is ignored. DOWNLOADING sets the status and re-broadcasts. DOWNLOADED
 * marks the item cached and passes on the autoplay flag. CANCELLED only sets the status. ERROR
 * sets the status and broadcasts either the downloader's message or a plain error.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the progress and results of FileDownloader for the service.
 */

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;
    public AudioCacheService$FileDownloaderReceiver(AudioCacheService aService) {
        service=aService;
    }

    public void onReceive(Context context, Intent intent) {
        String action=intent.getAction();

        if ("com.mivorio.dev245803.app290823.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            String downloading=intent.getStringExtra("com.mivorio.dev245803.app290823.extra.FROM_URI");
            // The hasItem check keeps broadcasts for URIs this cache never queued from adding or
            // touching items.
            if (downloading!=null && downloading.length()>0  && service.cache.hasItem(downloading)) {
                String filePath= intent.getStringExtra("com.mivorio.dev245803.app290823.extra.TO_PATH");
                service.cache.setStatus(downloading,CacheState.DOWNLOADING);
                service.broadcastDownloading(downloading,filePath);
            }
        }
        // This is a separate if rather than else-if, but the action strings differ, so at most one
        // branch runs for any intent.
        if ("com.mivorio.dev245803.app290823.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String downloaded=intent.getStringExtra("com.mivorio.dev245803.app290823.extra.FROM_URI");
                if (downloaded!=null && downloaded.length()>0) {
                    if (service.cache.hasItem(downloaded)) {
                        String filePath = intent.getStringExtra("com.mivorio.dev245803.app290823.extra.TO_PATH");
                        // Marking the item cached is what lets a later download() call reuse the
                        // file, through its isCached check, instead of fetching it again.
                        service.cache.setCached(downloaded,true);
                        service.cache.setStatus(downloaded,CacheState.DOWNLOADED);
                        // The autoplay flag defaults to false; download() sends the caller's play
                        // argument to the downloader under this key.
                        boolean play=intent.getBooleanExtra("com.mivorio.dev245803.app290823.extra.AUTOPLAY", false);
                        service.broadcastDownloaded(downloaded,filePath,play);
                    }
                }
            } else if ("com.mivorio.dev245803.app290823.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cancelled=intent.getStringExtra("com.mivorio.dev245803.app290823.extra.FROM_URI");
                if (cancelled!=null && cancelled.length()>0 && service.cache.hasItem(cancelled))
                    service.cache.setStatus(cancelled,CacheState.CANCELLED);
            }  else if ("com.mivorio.dev245803.app290823.FileDownloader.broadcast.ERROR".equals(action)) {
                String error=intent.getStringExtra("com.mivorio.dev245803.app290823.extra.FROM_URI");
                if (error!=null && error.length()>0 && service.cache.hasItem(error)) {
                    service.cache.setStatus(error,CacheState.ERROR);
                    String msg= intent.getStringExtra("com.mivorio.dev245803.app290823.extra.ERROR_MESSAGE");
                    // With a message, the error broadcast carries the URI and the text. Otherwise
                    // broadcastError sends an empty FILE extra, so receivers cannot tell which
                    // item failed.
                    if (msg!=null && msg.length()>0)
                        service.broadcastErrorMessage(error, msg);
                    else
                        service.broadcastError();
                }
            }
        }
}
