/*
 * Runs the shared station-screen jobs for Radio40342 with its own field names. This station is
 * used as built, so its second row is a live entry taken directly from its arrays.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The station screen Radio40342 as the app starts it: the jobs of StationScreenJobs, and its list. */
@RunWith(RobolectricTestRunner.class)
public class Radio40342Test extends StationScreenJobs<Radio40342> {
    public Radio40342Test() {
        super("Radio40342", "infoItem", "infoLoadTask", "playlistTask");
    }

    @Test
    public void listsTheStationFromItsArrays() throws Exception {
        assertEquals(2, screen.getListAdapter().getCount());
        assertEquals("Live", row(1));
        assertEquals("http://127.0.0.1:18034/Radio40342/live/", screen.playlist.getTrackAt(1));
    }
}
