/*
 * Handles one request per intent on IntentService's worker thread. It reads the item, optional
 * folder and sound type from extras, then opens the audio from assets or over its URL. store
 * copies the audio into a new media store entry, which then becomes the system default for the
 * type. The result is a broadcast in the default category whose action is RINGTONE_SET or ERROR
 * under the class prefix, so a listener must match both actions.
 */
package com.mivorio.dev245803.app290823;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies one playlist item's audio (an asset under its playlist folder, else its URI) into the
 * device's sounds and makes it the default ringtone, notification sound or alarm. Broadcasts
 * RINGTONE_SET when done and ERROR when it cannot.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev245803.app290823.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing AUDIO_ITEM extra leaves item null, and the resulting exception below is caught
        // and reported as ERROR.
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Defaults to ringtone, and store treats any type other than notification or alarm as a
        // ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = PREFIX + "RINGTONE_SET";
        try {
            // Asset names are relative to the playlist folder when it has one.
            String asset = (folder == null || "".equals(folder)) ? item.getUri() : folder + "/" + item.getUri();
            // Example: folder sounds and URI bell.mp3 open asset sounds/bell.mp3, while a missing
            // or empty folder opens bell.mp3 as is. Non-asset items ignore the folder and read the
            // URI directly.
            InputStream in = item.isAsset() ? getAssets().open(asset) : new URL(item.getUri()).openStream();
            Uri sound;
            try {
                // The display name is the URI's last path segment, so a URI ending in
                // tones/bell.mp3 is stored as bell.mp3. The input stream is closed even if store
                // throws.
                sound = store(in, Uri.parse(item.getUri()).getLastPathSegment(), item.getTitle(), type);
            } finally {
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (Exception e) {
            // Unreadable audio, no media store entry, or no permission to change the settings.
            Log.w("SetRingtoneService", e);
            result = PREFIX + "ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /**
     * Writes the audio as a new media store entry in the public folder for the type, flagged as
     * that kind of sound, and returns its URI.
     */
    private Uri store(InputStream in, String name, String title, int type) throws Exception {
        String folder = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            folder = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            folder = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.AudioColumns.IS_ALARM;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(flag, true);
        // From Android 10 (API 29) the media store places the file by RELATIVE_PATH. Older
        // versions need an absolute DATA path, so the public folder is created first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(folder);
            dir.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
        }
        Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream out = getContentResolver().openOutputStream(sound);
        try {
            // Copies 8 KiB at a time until read reports end of stream, and the output is closed
            // even if a read or write fails.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
        return sound;
    }
}
