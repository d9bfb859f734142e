/*
 * Runs the shared station-screen jobs of StationScreenJobs for Radio40341, passing the screen's
 * name and its field names, then checks its list. After expansion the third row is a relay on the
 * local server. The refresh option replaces the playlist with a new object of the same length.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The station screen Radio40341 as the app starts it: the jobs of StationScreenJobs, and its list. */
@RunWith(RobolectricTestRunner.class)
public class Radio40341Test extends StationScreenJobs<Radio40341> {
    public Radio40341Test() {
        super("Radio40341", "trackInfoItem", "trackInfoTask", "cacheSyncTask");
    }

    @Test
    public void listsTheExpandedStationAndRefreshExpandsItAgain() throws Exception {
        assertEquals(3, screen.getListAdapter().getCount());
        assertEquals("Relay", row(2));
        assertEquals("http://127.0.0.1:18034/Radio40341/relay/", screen.playlist.getTrackAt(2));

        Playlist before = screen.playlist;
        option(R.id.refresh);
        assertNotSame(before, screen.playlist);
        assertEquals(3, screen.getListAdapter().getCount());
    }
}
