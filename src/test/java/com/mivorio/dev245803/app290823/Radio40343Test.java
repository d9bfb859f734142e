/*
 * Runs the shared station-screen jobs for Radio40343, then checks its list: two rows after
 * expansion, the second a relay on the local server. Choosing refresh replaces the playlist object
 * and keeps the count at 2.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The station screen Radio40343 as the app starts it: the jobs of StationScreenJobs, and its list. */
@RunWith(RobolectricTestRunner.class)
public class Radio40343Test extends StationScreenJobs<Radio40343> {
    public Radio40343Test() {
        super("Radio40343", "trackInfoItem", "trackInfoTask", "cacheSyncTask");
    }

    @Test
    public void listsTheExpandedStationAndRefreshExpandsItAgain() throws Exception {
        assertEquals(2, screen.getListAdapter().getCount());
        assertEquals("Relay", row(1));
        assertEquals("http://127.0.0.1:18034/Radio40343/relay/", screen.playlist.getTrackAt(1));

        Playlist before = screen.playlist;
        option(R.id.refresh);
        assertNotSame(before, screen.playlist);
        assertEquals(2, screen.getListAdapter().getCount());
    }
}
