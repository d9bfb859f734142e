/*
 * Checks that the ringtone service copies a bundled asset into a new media store entry and makes
 * that entry the default notification sound, and that an asset it cannot open ends in an error
 * broadcast with no sound set. Both tests go through setSound. It registers a receiver for the two
 * result actions, runs the service's handleIntent on the test thread, then idles the main looper
 * so the broadcast is delivered before the first action is read.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra the service uses is this prefix plus a name, so the receiver filter
     * and the start intent must use the same prefix or nothing matches.
     */
    private static final String PREFIX = "com.mivorio.dev245803.app290823.SetRingtoneService.";
    /**
     * The asset folder passed to the service; the first test opens FOLDER + "/" + ASSET itself to
     * compare bytes.
     */
    private static final String FOLDER = "Radio40341";
    private static final String ASSET = "placeholder.mp3";

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the service's work for the item, as its worker would, and returns its broadcast. */
    private String setSound(String asset) throws Exception {
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service runs so its broadcast is caught; the filter admits only
        // the success and error actions, with the default category.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(asset, "Chime", null, TrackType.ASSET))
                .putExtra(PREFIX + "AUDIO_FOLDER", FOLDER)
                .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        // handleIntent does the work synchronously, so the broadcast is already queued when it
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // Broadcasts reach receivers through the main looper; without idling, actions stays empty
        // and get(0) throws.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first broadcast counts; if the service sent none, this throws
        // IndexOutOfBoundsException.
        return actions.get(0);
    }

    @Test
    public void bundledAssetBecomesTheNotificationSound() throws Exception {
        // The media store is the device's part: its new entry takes what the service writes.
        Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The test expects the service's insert to produce this URI, and Robolectric then hands
        // the registered stream to whoever opens it for writing, so written collects exactly the
        // bytes the service copied.
        shadowOf(app.getContentResolver()).registerOutputStream(entry, written);

        assertEquals(PREFIX + "RINGTONE_SET", setSound(ASSET));
        // The default notification URI must be the inserted entry itself.
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The first recorded insert must flag its row as a notification sound.
        assertEquals(Boolean.TRUE, shadowOf(app.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        try (InputStream in = app.getAssets().open(FOLDER + "/" + ASSET)) {
            // Reads one byte at a time until -1, end of stream, to get the asset's full contents.
            for (int b; (b = in.read()) != -1; ) {
                asset.write(b);
            }
        }
        // Byte-for-byte equality shows the service copied the whole asset, no more and no less.
        assertArrayEquals(asset.toByteArray(), written.toByteArray());
    }

    @Test
    public void unreadableItemBroadcastsError() throws Exception {
        // No such asset exists under the folder, so opening it fails and the service must report
        // ERROR.
        assertEquals(PREFIX + "ERROR", setSound("missing.ogg"));
        // A failed copy must leave the default notification sound unset, still null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
