/*
 * Saves the audio cache when a screen asks for it, working through a request and reply. The
 * request carries the map and a file name, and the reply carries the same name back. Only a
 * successful rename counts as saved, so any failure to open, write, close or rename yields ERROR.
 */
package com.mivorio.dev245803.app290823;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of extra AUDIO_CACHE to the app-private file named by extra FILENAME and
 * answers with SAVED or ERROR, each with FILENAME. The map goes to a temporary file first, which
 * then replaces the named one, so a cut-off save leaves the old file whole.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev245803.app290823.extra.AUDIO_CACHE");
        String filename = intent.getStringExtra("com.mivorio.dev245803.app290823.extra.FILENAME");
        // Stays false unless both the write and the rename succeed.
        boolean saved = false;
        // A missing map or name writes nothing and answers ERROR.
        if (map != null && filename != null && filename.length() > 0) {
            // The temporary file sits beside the target, so the rename stays inside the app's file
            // folder.
            String temp = filename + ".tmp";
            try {
                DataOutputStream out = new DataOutputStream(openFileOutput(temp, MODE_PRIVATE));
                try {
                    map.writeTo(out);
                } finally {
                    // Closing in finally flushes the data before the rename, and also runs when
                    // writeTo throws.
                    out.close();
                }
                // renameTo reports failure by returning false instead of throwing, so its result
                // decides the reply.
                saved = getFileStreamPath(temp).renameTo(getFileStreamPath(filename));
            } catch (IOException ex) {
                // A failed write leaves the .tmp file behind, and the next save overwrites it.
                ex.printStackTrace();
            }
        }
        Intent result = new Intent(saved ? "com.mivorio.dev245803.app290823.AudioCacheSaver.broadcast.SAVED"
                : "com.mivorio.dev245803.app290823.AudioCacheSaver.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed even on ERROR, null when none was given.
        result.putExtra("com.mivorio.dev245803.app290823.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
