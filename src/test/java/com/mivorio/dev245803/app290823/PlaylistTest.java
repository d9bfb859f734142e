/*
 * Exercises Playlist and PlaylistAdapter on station 4, built straight from its resource arrays
 * rather than through a manager. The tests check which stations' arrays need expanding and that
 * the adapter lists the titles. They also check that an item's kind follows its type, that a
 * parcel round trip keeps position and state, and how next and previous move under each repeat and
 * playlist mode.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** A station built at once from its arrays, shown in the list, and walked with next/previous. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Station 4 has three items, as the index checks below show, and is built SEQUENTIAL with
     * repeat OFF.
     */
    private Playlist station4() {
        return new PlaylistBuilder(app).setPath("Radio40344/radio_playlist_290823_245803_40344")
                .setResources(app, R.array.Radio40344_track_files, R.array.Radio40344_track_titles,
                        R.array.Radio40344_track_descriptions, R.array.Radio40344_track_types)
                .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(PlaylistMode.SEQUENTIAL)
                .setRepeatMode(RepeatMode.OFF).setClassName(Radio40344_PlaylistManager.class.getName()).build();
    }

    @Test
    public void isExpandableTellsTheStationsApart() {
        // Stations 1 and 3 hold entries that must be expanded; stations 2 and 4 can be used as
        // built.
        assertTrue(Playlist.isExpandable(app, R.array.Radio40341_track_types, R.array.Radio40341_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio40342_track_types, R.array.Radio40342_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Radio40343_track_types, R.array.Radio40343_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Radio40344_track_types, R.array.Radio40344_track_files));
    }

    @Test
    public void builtStationShowsItsTitlesAndSurvivesParcelling() {
        Playlist playlist = station4();
        // Created without a playlist, so its count is 0 until setPlaylist is called.
        PlaylistAdapter adapter = new PlaylistAdapter(app, null, R.layout.audio_list_row_radio40341);
        assertEquals(0, adapter.getCount());
        adapter.setPlaylist(playlist);
        String[] titles = app.getResources().getStringArray(R.array.Radio40344_track_titles);
        assertEquals(titles.length, adapter.getCount());
        View row = adapter.getView(1, null, new FrameLayout(app));
        assertEquals(titles[1], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(1).getTrackType().isLiveStream());
        assertTrue(playlist.getItem(2).isDownloadable());
        // An index past the last item gives null rather than throwing.
        assertNull(playlist.getItem(3));

        playlist.setCurrentIndex(2);
        playlist.setPlaybackState(PlaybackState.Paused);
        // The parcel is written, then rewound to position 0 before reading; otherwise
        // createFromParcel would start reading at the end.
        Parcel parcel = Parcel.obtain();
        playlist.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Playlist copy = Playlist.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isIdentical(playlist));
        assertEquals(2, copy.getCurrentIndex());
        assertEquals(PlaybackState.Paused, copy.getPlaybackState());
        assertEquals("Radio40344", copy.getFolder());
    }

    @Test
    public void nextAndPreviousHonourTheModes() {
        Playlist playlist = station4();
        // The first manual next lands on index 0, and two more reach the last index, 2.
        assertTrue(playlist.next(AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceMode.MANUAL));
        assertTrue(playlist.next(AdvanceMode.MANUAL));
        // At the last item with repeat OFF, an automatic advance fails and leaves the index at 2.
        assertFalse(playlist.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ONE_TRACK);
        // ONE_TRACK makes an automatic advance stay on the same item, while previous still steps
        // back.
        assertTrue(playlist.next(AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());

        playlist.setRepeatMode(RepeatMode.ALL_TRACKS);
        playlist.setCurrentIndex(0);
        // ALL_TRACKS wraps both ways: previous goes from 0 to 2, and next goes from 2 to 0.
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.next(AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setPlaylistMode(PlaylistMode.SHUFFLE);
        playlist.setRepeatMode(RepeatMode.OFF);
        Set<Integer> visited = new HashSet<Integer>();
        visited.add(playlist.getCurrentIndex());
        // In SHUFFLE with repeat OFF, each manual next must give an index not seen before, until
        // all three are used and next returns false.
        while (playlist.next(AdvanceMode.MANUAL)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
        }
        assertEquals(3, visited.size());
    }
}
