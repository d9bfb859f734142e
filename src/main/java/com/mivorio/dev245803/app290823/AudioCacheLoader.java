/*
 * Loads the audio cache for a screen through a request and reply. The request names a file, and
 * the reply is broadcast under that same name so that receivers can match it. The map comes from
 * AudioCacheMap.readFrom, the mirror of what AudioCacheSaver writes.
 */
package com.mivorio.dev245803.app290823;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the app-private file named by extra FILENAME, as AudioCacheSaver writes it, and answers
 * LOADED with FILENAME and the map in AUDIO_CACHE, or ERROR with FILENAME. A file that is not there
 * yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev245803.app290823.extra.FILENAME");
        // Stays null on any failure, which picks the ERROR action below.
        AudioCacheMap map = null;
        // A missing or empty name skips reading entirely and yields ERROR.
        if (filename != null && filename.length() > 0) {
            try {
                File file = getFileStreamPath(filename);
                // No file yet, as on first run, counts as success with an empty map.
                if (!file.exists()) {
                    map = new AudioCacheMap();
                } else {
                    DataInputStream in = new DataInputStream(openFileInput(filename));
                    try {
                        map = AudioCacheMap.readFrom(in);
                    } finally {
                        // Closed in finally so a read that throws still releases the file.
                        in.close();
                    }
                }
            } catch (IOException ex) {
                // A truncated or unreadable file ends here, leaving map null.
                ex.printStackTrace();
            }
        }
        Intent result = new Intent(map != null ? "com.mivorio.dev245803.app290823.AudioCacheLoader.broadcast.LOADED"
                : "com.mivorio.dev245803.app290823.AudioCacheLoader.broadcast.ERROR");
        // Receivers must list CATEGORY_DEFAULT in their filters, since every category on a
        // broadcast has to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // The name is echoed even on ERROR, null when none was given.
        result.putExtra("com.mivorio.dev245803.app290823.extra.FILENAME", filename);
        if (map != null) result.putExtra("com.mivorio.dev245803.app290823.extra.AUDIO_CACHE", map);
        sendBroadcast(result);
    }
}
