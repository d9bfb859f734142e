package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The station screen Radio40341 as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class Radio40341Test extends StationScreenTestBase {
    private Radio40341 screen;

    @Before
    public void setUp() throws Exception {
        screen = (Radio40341) start("Radio40341");
    }

    @Test
    public void listsTheExpandedStationAndPlaysPausesAndStopsATappedRow() throws Exception {
        assertEquals(3, screen.getListAdapter().getCount());
        assertEquals("Relay", ((AudioItem) screen.getListAdapter().getItem(2)).getTitle());
        assertEquals("http://127.0.0.1:18034/Radio40341/relay/", screen.playlist.getTrackAt(2));

        shadowOf(screen.getListView()).performItemClick(0);
        host.settle();
        assertEquals("Station tone", shown(R.id.track_title));
        assertTrue(visible(R.id.pause) && !visible(R.id.play));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", shown(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        assertEquals(PlaybackState.Paused, screen.audioService.getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals(PlaybackState.Playing, screen.audioService.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        // Coming back to a paused station resumes it, as the play button does.
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        controller.pause().stop().start().resume();
        host.settle();
        assertEquals(PlaybackState.Playing, screen.audioService.getState());

        screen.findViewById(R.id.stop).performClick();
        host.settle();
        assertEquals("", shown(R.id.track_title));
        assertEquals("0:00", shown(R.id.time_current));
        assertTrue(visible(R.id.play));
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerStatusAndARotationKeepsIt() throws Exception {
        contextItem(6, 1);
        until(() -> screen.showingTrackInfo);
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Status: online") && status.endsWith("Bitrate: 32"));
        assertEquals("Live\n\nPlaceholder Tone", dialogText(R.id.title_text));

        controller.recreate();
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(status, dialogText(R.id.shoutcast_text));
        assertNull(((Radio40341) controller.get()).trackInfoItem);
    }

    @Test
    public void trackInfoOfTheBundledToneShowsItsTags() throws Exception {
        tagAsset("Radio40341/placeholder.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Artist");
        tagAsset("Radio40341/placeholder.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        contextItem(6, 0);
        until(() -> screen.showingTrackInfo);
        assertEquals("Station tone", dialogText(R.id.title_text));
        assertEquals("Placeholder Artist", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals("A short tone bundled with the app.", dialogText(R.id.description_text));
    }

    @Test
    public void theCacheSyncRunsWhenTheCacheServiceConnects() throws Exception {
        AudioCacheService cache = (AudioCacheService) host.bound.get(AudioCacheService.class);
        shadowOf(screen.getListView()).performItemClick(0);
        host.settle();
        cache.setStatus(screen.playlist.getTrackAt(1), CacheState.PLAYING);
        controller.pause().stop().start().resume();
        until(() -> screen.cacheSyncTask != null && screen.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(CacheState.PLAYING, cache.getStatus("placeholder.mp3"));
        assertEquals(CacheState.STOPPED, cache.getStatus(screen.playlist.getTrackAt(1)));
    }

    @Test
    public void shareAndTheOptionsDoWhatTheirHandlersSay() throws Exception {
        option(R.id.share);
        assertEquals("Listening to Radio", shared());
        contextItem(4, 0);
        assertEquals("Listening to Station tone", shared());
        shadowOf(screen.getListView()).performItemClick(1);
        host.settle();
        option(R.id.share);
        assertEquals("Listening to Live http://127.0.0.1:18034/Radio40341/live/", shared());

        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_all);
        assertEquals(PlaylistMode.SHUFFLE, screen.audioService.getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, screen.audioService.getPlaylist().getRepeatMode());
        assertEquals("ALL_TRACKS", screen.getSharedPreferences(StartApp.P + "AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));

        option(R.id.goto_current_track);
        assertEquals("No current track available.", ShadowToast.getTextOfLatestToast());
        option(R.id.stop);
        assertEquals(PlaybackState.Stopped, screen.audioService.getState());

        Playlist before = screen.playlist;
        option(R.id.refresh);
        assertNotSame(before, screen.playlist);
        assertEquals(3, screen.getListAdapter().getCount());
    }
}
