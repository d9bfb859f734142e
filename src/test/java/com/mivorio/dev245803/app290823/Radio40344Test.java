/*
 * Runs the shared station-screen jobs for Radio40344, a station used as built from its arrays,
 * plus two checks. Its third row is a download item on the local server, and a cache sync picks up
 * a download that was left queued.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The station screen Radio40344 as the app starts it: the jobs of StationScreenJobs, and its list. */
@RunWith(RobolectricTestRunner.class)
public class Radio40344Test extends StationScreenJobs<Radio40344> {
    public Radio40344Test() {
        super("Radio40344", "trackInfoItem", "trackInfoTask", "cacheSyncTask");
    }

    @Test
    public void listsTheStationFromItsArrays() throws Exception {
        assertEquals(3, screen.getListAdapter().getCount());
        assertEquals("Tone download", row(2));
        assertEquals("http://127.0.0.1:18034/Radio40344/placeholder.mp3", screen.playlist.getTrackAt(2));
    }

    @Test
    public void theCacheSyncStartsAQueuedDownload() throws Exception {
        // The cache service the screen bound, looked up by class in the host's record of bindings.
        AudioCacheService cache = (AudioCacheService) host.bound.get(AudioCacheService.class);
        String file = screen.playlist.getTrackAt(2);
        cache.setStatus(file, CacheState.QUEUED);
        // Cycling the activity back to resumed starts a new cacheSyncTask, which must finish and
        // leave the queued file cached.
        controller.pause().stop().start().resume();
        until(() -> screen.cacheSyncTask != null && screen.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED);
        until(() -> cache.isCached(file));
    }
}
