/*
 * Drives AudioService under Robolectric with a shadow MediaPlayer whose every source lasts 3000
 * ms, using the Radio40341 playlist built from resources. Tests send action intents through
 * onStartCommand and read back the broadcast sequence, the playlist's index and playback state,
 * and the service's position. They cover play, pause, resume and stop, moves by the user and at
 * the end of a track under each repeat mode, failures when setting a source or while playing, and
 * the ProgressTracker timer.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev245803.app290823.";
    private Application app;
    private AudioService service;
    private Playlist playlist;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every source reports a 3000 ms duration and no preparation delay, so a track completes
        // after 3000 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Records the shadow of each player the service creates, so a test can tell a new player
        // from a reused one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        // The station data: the bundled tone, the live stream and the relay's .pls link.
        playlist = new PlaylistBuilder(app).setPath("Radio40341/radio_playlist_290823_245803_40341")
                .setResources(app, R.array.Radio40341_track_files, R.array.Radio40341_track_titles,
                        R.array.Radio40341_track_descriptions, R.array.Radio40341_track_types)
                .setClassName(P + "Radio40341").build();
        service = Robolectric.buildService(AudioService.class).create().get();
        // The playlist is handed over through the binder's target, as a bound client would do it,
        // and refreshPlaylist then picks it up.
        Object bound = service.onBind(new Intent(P + "audio.action.START"));
        ((AudioService) ((WeakLocalBinder) bound).getTarget()).setPlaylist(playlist);
        service.refreshPlaylist();
    }

    private void send(String action, int index) {
        // Player type 3 goes with every action; idling the main looper afterwards delivers posted
        // callbacks and broadcasts before any check.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 3), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The STATE extras of the STATE_CHANGED broadcasts so far, and the others by action name. */
    private List<String> sent() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction().substring((P + "broadcast.").length());
            names.add(action.equals("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE") : action);
        }
        return names;
    }

    @Test
    public void playsPausesResumesAndStops() {
        send(service.getPlayAction(), -1);
        assertEquals(List.of("Preparing", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Playing"), sent());
        assertEquals("Station tone", service.getNowPlayingText());
        assertTrue(service.isPlaying() && service.isActive() && !service.isStreaming());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(PlaybackState.Playing, playlist.getPlaybackState());

        send(service.getPlayAction(), 2);
        assertTrue(service.isStreaming());
        assertEquals("Relay", service.getNowPlayingText());
        // Advances looper time by 1200 ms, so the shadow player's position has reached 1200 when
        // the pause reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        send(service.getPauseAction(), 0);
        assertEquals(1200, service.getPosition());
        assertEquals(PlaybackState.Paused, playlist.getPlaybackState());
        // sent() has one entry per broadcast, so its size minus one indexes the last broadcast
        // intent, the position update.
        Intent position = shadowOf(app).getBroadcastIntents().get(sent().size() - 1);
        assertEquals(1200, position.getIntExtra(P + "extra.SEEK_POSITION", 0));

        ShadowMediaPlayer paused = player;
        // refreshPlaylist puts the index back to 2, the paused track, so playing it resumes the
        // same player instead of creating a new one.
        playlist.setCurrentIndex(0);
        service.refreshPlaylist();
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPlayAction(), playlist.getCurrentIndex());
        assertSame(paused, player);
        assertEquals(List.of("Paused", "POSITION_CHANGED", "Playing"), sent().subList(sent().size() - 3, sent().size()));

        send(service.getStopAction(), 0);
        assertEquals("Stopped", sent().get(sent().size() - 1));
        // -1 is what getPosition reports once nothing is loaded.
        assertEquals(-1, service.getPosition());
        assertFalse(service.isActive());
        assertEquals(PlaybackState.Stopped, playlist.getPlaybackState());
    }

    @Test
    public void movesByUserAndAtTheEndOfTracksByRepeatMode() {
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), 0);
        assertEquals("Live", service.getNowPlayingText());
        send(service.getPreviousAction(), 0);
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        ShadowMediaPlayer first = player;
        // 3000 ms equals the fixed duration, so the first track completes and ONE_TRACK replays
        // index 0 on a new player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertTrue(first != player && service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(RepeatMode.OFF);
        send(service.getPlayAction(), 2);
        // Completion is fired directly instead of by advancing time; with OFF the service stops
        // and keeps the last index.
        player.invokeCompletionListener();
        assertEquals("Stopped", sent().get(sent().size() - 1));
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        player.invokeCompletionListener();
        // Under ALL_TRACKS, completing the last entry wraps to index 0; the idle lets the next
        // track start.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void failingSourceSendsStoppedThenError() {
        // Registers an IOException for the source of entry 1, so setting it as the data source
        // fails inside the service.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getTrackAt(1)), new IOException("refused"));
        send(service.getPlayAction(), 1);
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        assertEquals(List.of("Stopped", "ERROR"), sent().subList(sent().size() - 2, sent().size()));
        assertEquals("Unable to play Live", intents.get(intents.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE"));

        send(service.getPlayAction(), 0);
        // Reports a player error after a successful start; the service answers with the same
        // Stopped and ERROR pair and becomes inactive.
        player.invokeErrorListener(1, -1004);
        assertEquals(List.of("Stopped", "ERROR"), sent().subList(sent().size() - 2, sent().size()));
        assertFalse(service.isActive());
    }

    @Test
    public void progressTrackerRepeatsItsStepUntilStopped() {
        int[] runs = {0};
        ProgressTracker tracker = new ProgressTracker(() -> runs[0]++);
        tracker.startBlinking();
        // Even with startBlinking called twice, 1600 ms gives only three runs, so a repeated start
        // adds no second schedule.
        tracker.startBlinking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, runs[0]);
        tracker.stopBlinking();
        // After stopBlinking, more looper time runs nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, runs[0]);
    }
}
