/*
 * Tests that every station screen subclass inherits. A subclass passes its screen's class name and
 * the names of its own fields, and startScreen builds that screen before each test. The tests
 * drive the screen through row taps, menu options and context items, then call host.settle so the
 * service starts they cause are run. After that they read views, the bound AudioService and the
 * screen's fields by reflection. Playback timing rests on the base's rule that every track reports
 * 60000 ms, with looper time moved by idleFor.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The jobs every station screen offers, each run on the screen the test names. Row 0 of each
 * station is the bundled tone, row 1 a live stream. The screens share the field names audioService,
 * playlist and showingTrackInfo; a screen's test names its fields for what differs.
 */
abstract class StationScreenJobs<S extends SherlockListActivity> extends StationScreenTestBase {
    /**
     * Class name under StartApp.P that start builds.
     */
    private final String screenName;
    /**
     * These names are read by reflection and must match the screen's declared fields exactly, or
     * getField throws.
     */
    private final String lookupItemField;
    private final String lookupTaskField;
    private final String cacheSyncField;
    S screen;

    /** The screen, and its fields for the track info lookup's item and task and for the cache sync task. */
    StationScreenJobs(String screenName, String lookupItemField, String lookupTaskField, String cacheSyncField) {
        this.screenName = screenName;
        this.lookupItemField = lookupItemField;
        this.lookupTaskField = lookupTaskField;
        this.cacheSyncField = cacheSyncField;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void startScreen() throws Exception {
        // The cast is unchecked; a type parameter that doesn't match the named screen fails only
        // where S's members are used.
        screen = (S) start(screenName);
    }

    Object field(String name) {
        // Reads a private field of the current activity, so after recreate it reads the new
        // instance.
        return ReflectionHelpers.getField(controller.get(), name);
    }

    AudioService audioService() {
        return (AudioService) field("audioService");
    }

    Playlist playlist() {
        return (Playlist) field("playlist");
    }

    boolean showingTrackInfo() {
        // Unboxes the field, so a null value throws NullPointerException.
        return (Boolean) field("showingTrackInfo");
    }

    AsyncTask<?, ?, ?> cacheSyncTask() {
        return (AsyncTask<?, ?, ?>) field(cacheSyncField);
    }

    String row(int position) {
        // The title comes from the adapter's AudioItem, not from the drawn row.
        return ((AudioItem) screen.getListAdapter().getItem(position)).getTitle();
    }

    @Test
    public void aTappedRowPlaysPausesAndStopsWithItsRowMarked() throws Exception {
        // Tapping row 0 starts the bundled tone; settle then runs the service start this causes.
        shadowOf(screen.getListView()).performItemClick(0);
        host.settle();
        assertEquals("Station tone", shown(R.id.track_title));
        // Row 0 marked at level 1, Playing; row 1 unmarked.
        assertEquals("1-", marks());
        assertTrue(visible(R.id.pause) && !visible(R.id.play));
        // Advancing 2100 ms of looper time moves both playback and the clock's updates, and the
        // clock must then read two seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("0:02", shown(R.id.time_current));

        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        assertEquals(PlaybackState.Paused, audioService().getState());
        assertEquals("2-", marks());
        // While paused, the current time must be hidden 500 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals(PlaybackState.Playing, audioService().getState());
        assertTrue(visible(R.id.time_current));

        // Coming back to a paused station resumes it, as the play button does.
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        // A full pause, stop, start and resume cycle is what leaving the screen and coming back
        // looks like.
        controller.pause().stop().start().resume();
        host.settle();
        assertEquals(PlaybackState.Playing, audioService().getState());

        // The tone's end moves playback, and the mark, to row 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60100));
        host.settle();
        assertEquals("-1", marks());

        // Stop clears both marks, empties the title, zeroes the clock and shows play again.
        screen.findViewById(R.id.stop).performClick();
        host.settle();
        assertEquals("--", marks());
        assertEquals("", shown(R.id.track_title));
        assertEquals("0:00", shown(R.id.time_current));
        assertTrue(visible(R.id.play));
    }

    /** Taps the view with that id, and returns the service's playlist. */
    Playlist tap(int id) {
        // A bare view carrying only the id, since the screen's onClick is given nothing else.
        View view = new View(screen);
        view.setId(id);
        ((View.OnClickListener) screen).onClick(view);
        return audioService().getPlaylist();
    }

    /** Rows 0 and 1 as the list shows them: "-" unmarked or drawn no bigger than a pixel, else the mark's level (1 Playing, 2 Paused). */
    String marks() {
        String marks = "";
        for (int i = 0; i < 2; i++) {
            // getChildAt returns null for a row not laid out, which would throw here; only rows 0
            // and 1 are read.
            ImageView mark = screen.getListView().getChildAt(i).findViewById(R.id.playback_mark);
            // A mark sized one pixel or less counts as hidden even if VISIBLE, so a collapsed mark
            // reads the same as a gone one.
            boolean shown = mark.getVisibility() == View.VISIBLE && mark.getWidth() > 1 && mark.getHeight() > 1;
            // The level is appended as a number, one character per row while levels stay single
            // digits, so "1-" means row 0 Playing.
            marks += shown ? mark.getDrawable().getLevel() : "-";
        }
        return marks;
    }

    @Test
    public void anotherStationsPlaylistInTheServiceStaysOffThisScreen() throws Exception {
        Playlist own = playlist();
        // Another station's playlist goes straight into the shared service, bypassing this screen.
        audioService().setPlaylist(new PlaylistBuilder("Elsewhere/radio_playlist", StartApp.P + "Elsewhere")
                .setTrackData(new String[] {"placeholder.mp3"}, new String[] {"Other"}, new String[] {""},
                        new String[] {"ASSET"}).build());
        controller.pause().stop().start().resume();
        host.settle();
        // After the cycle the screen must keep its own Playlist object rather than take the one in
        // the service.
        assertSame(own, playlist());
        assertEquals("Station tone", row(0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void trackInfoShowsEachLookupsRowAndARotationRestoresItInTheNewScreen() throws Exception {
        // As these tests use it, group 6 opens track info, here for row 0.
        contextItem(6, 0);
        // The lookup runs on a worker thread, so the test waits for the screen's flag.
        until(this::showingTrackInfo);
        assertEquals("Station tone", dialogText(R.id.title_text));
        ((AlertDialog) showing()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        contextItem(6, 1);
        until(this::showingTrackInfo);
        String status = dialogText(R.id.shoutcast_text);
        // The status text must start with the online status and end with the bitrate; assertTrue
        // shows the text on failure.
        assertTrue(status, status.startsWith("Status: online") && status.endsWith("Bitrate: 32"));
        // A stream's title line is its row title, a blank line, then the song title the server
        // reports.
        assertEquals(row(1) + "\n\nPlaceholder Tone", dialogText(R.id.title_text));

        // recreate builds a new activity; the dialog must now belong to it, keep the same status
        // text, and the new screen's lookup item field must be null.
        controller.recreate();
        host.settle();
        screen = (S) controller.get();
        assertSame(screen, showing().getOwnerActivity());
        assertEquals(status, dialogText(R.id.shoutcast_text));
        assertNull(field(lookupItemField));
    }

    @Test
    public void trackInfoOfTheBundledToneShowsItsTags() throws Exception {
        // Tags are keyed by the asset's byte range, so they must be registered before the screen's
        // lookup opens the asset.
        tagAsset(screenName + "/placeholder.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Artist");
        tagAsset(screenName + "/placeholder.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        contextItem(6, 0);
        until(this::showingTrackInfo);
        assertEquals("Station tone", dialogText(R.id.title_text));
        assertEquals("Placeholder Artist", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertEquals("A short tone bundled with the app.", dialogText(R.id.description_text));
        // For the bundled tone the lookup task field must stay null.
        assertNull(field(lookupTaskField));
    }

    @Test
    public void theCacheSyncRunsWhenTheCacheServiceConnects() throws Exception {
        // The same instance the screen binds, so statuses set here are the ones the sync sees.
        AudioCacheService cache = (AudioCacheService) host.bound.get(AudioCacheService.class);
        shadowOf(screen.getListView()).performItemClick(0);
        host.settle();
        // Row 1's track is marked PLAYING in the cache while row 0 is what actually plays.
        cache.setStatus(playlist().getTrackAt(1), CacheState.PLAYING);
        controller.pause().stop().start().resume();
        // The cycle reconnects the cache service; the test waits until the sync task exists and
        // has FINISHED.
        until(() -> cacheSyncTask() != null && cacheSyncTask().getStatus() == AsyncTask.Status.FINISHED);
        // The sync must mark the playing asset PLAYING and the stale entry STOPPED.
        assertEquals(CacheState.PLAYING, cache.getStatus("placeholder.mp3"));
        assertEquals(CacheState.STOPPED, cache.getStatus(playlist().getTrackAt(1)));
    }

    @Test
    public void shareAndTheOptionsDoWhatTheirHandlersSay() throws Exception {
        // With nothing playing, share says only "Radio"; the context share in group 4 names the
        // row; while row 1 plays it also adds that track's string form.
        option(R.id.share);
        assertEquals("Listening to Radio", shared());
        contextItem(4, 0);
        assertEquals("Listening to Station tone", shared());
        shadowOf(screen.getListView()).performItemClick(1);
        host.settle();
        option(R.id.share);
        assertEquals("Listening to " + row(1) + " " + playlist().getTrackAt(1), shared());

        option(R.id.shuffle_mode_on);
        option(R.id.repeat_mode_all);
        assertEquals(PlaylistMode.SHUFFLE, audioService().getPlaylistMode());
        assertEquals(RepeatMode.ALL_TRACKS, audioService().getPlaylist().getRepeatMode());
        // Both modes persist in the AudioActivity preferences file under these two keys.
        SharedPreferences modes = screen.getSharedPreferences(StartApp.P + "AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE ALL_TRACKS", modes.getString("PLAYLIST_MODE", null) + " " + modes.getString("REPEAT_MODE", null));
        // The boxes step on from the modes the options set: shuffle off, then repeat off, one track, all tracks.
        String steps = tap(R.id.indicator_shuffle_box).getPlaylistMode().name();
        // Three repeat taps go through all three values and end back at the mode the option set.
        for (int i = 0; i < 3; i++) {
            steps += " " + tap(R.id.indicator_repeat_box).getRepeatMode();
        }
        assertEquals("SEQUENTIAL OFF ONE_TRACK ALL_TRACKS", steps);

        option(R.id.goto_current_track);
        assertEquals("No current track available.", ShadowToast.getTextOfLatestToast());
        // Stop from the menu must leave the service Stopped.
        option(R.id.stop);
        assertEquals(PlaybackState.Stopped, audioService().getState());
    }
}
