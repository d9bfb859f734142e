/*
 * Base for the station list screens. It holds state that their service connections, lookup
 * callbacks and cache task read and write directly as package fields. The static helpers take the
 * screen as a parameter, so helper classes in the package can drive it. resumePlayback restarts
 * the service with the screen's playlist, and clearCacheState drops the cache service and redraws
 * the rows. The three small helpers each reset one piece of track-info state before the info
 * dialog opens.
 */
package com.mivorio.dev245803.app290823;

import android.content.Intent;
import android.widget.BaseAdapter;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;

import java.io.File;

/**
 * What the station screens Radio40343 and Radio40344 share: their dialog ids and context menu
 * groups, and the state that their track-info dialog helpers, their cache sync task and their
 * service connections read and write.
 */
abstract class RadioListActivity extends SherlockListActivity {
    /**
     * These ids must stay distinct, because showDialog and removeDialog key managed dialogs by id.
     */
    static final int DIALOG_PROGRESS = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Offsets from Menu.FIRST, and each must stay unique among these ids. Gaps in the sequence are
     * left as they are.
     */
    static final int CONTEXT_MENU_SET_RINGTONE = Menu.FIRST;
    static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = Menu.FIRST + 1;
    static final int CONTEXT_MENU_SET_ALARM_SOUND = Menu.FIRST + 2;
    static final int CONTEXT_MENU_SHARE_TRACK = Menu.FIRST + 3;
    static final int CONTEXT_MENU_GET_TRACK_INFO = Menu.FIRST + 5;
    static final int CONTEXT_MENU_STREAM_TO_CACHE = Menu.FIRST + 10;
    static final int CONTEXT_MENU_DOWNLOAD_TO_CACHE = Menu.FIRST + 11;
    static final int CONTEXT_MENU_DELETE_FROM_CACHE = Menu.FIRST + 12;
    static final int CONTEXT_MENU_PLAY_TRACK = Menu.FIRST + 13;
    static final int CONTEXT_MENU_PLAY_SELECTION = Menu.FIRST + 14;
    static final int CONTEXT_MENU_PAUSE = Menu.FIRST + 15;
    static final int CONTEXT_MENU_STOP = Menu.FIRST + 16;
    static final int CONTEXT_MENU_CLEAR_CACHED_TRACK = Menu.FIRST + 17;
    static final int CONTEXT_MENU_DELETE_CACHED_FILE = Menu.FIRST + 18;

    /**
     * The player connection may replace this with the service's matching playlist, so a reference
     * cached elsewhere keeps the old object.
     */
    Playlist playlist;
    /**
     * Unlike audioCacheService, which clearCacheState nulls, this is not cleared when the service
     * disconnects.
     */
    AudioService audioService;
    AudioCacheService audioCacheService;
    AudioItem trackInfoItem;
    /**
     * Set to null by clearRefreshState once a lookup has delivered its result.
     */
    TrackInfoAsyncTask trackInfoTask;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * updateTrackInfoViews resets this to 0 for each new result.
     */
    int trackInfoScrollY;

    /**
     * Check whether the specified URI has a cached file.
     *
     * @param uri Item URI.
     * @return True if the cached file exists.
     */
    boolean isCached(String uri) {
        // The checks run in order, so a missing service, a null URI or an empty URI all give false
        // without calling getFilePath.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Get the repeat mode used for this activity's playlist.
     * @return the repeat mode
     */
    static RepeatMode getRepeatMode() {
        // Always OFF, so both reconciling branches of the player connection set the service to OFF
        // on connect.
        return RepeatMode.OFF;
    }

    /**
     * Playback resumes as the play button starts it: the service gets this playlist and plays its
     * current index, or 0 without a playlist.
     *
     * @param radio The screen whose playlist plays.
     */
    static void resumePlayback(RadioListActivity radio) {
        if (radio.audioService != null) {
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.refreshPlaylist();
            // The intent names the service's own class and its play action, so it goes directly to
            // that service.
            Intent playIntent = new Intent(radio.audioService.getPlayAction(), null, radio, radio.audioService.getClass());
            // With a null playlist, setPlaylist has already received null and the index sent is 0.
            playIntent.putExtra("com.mivorio.dev245803.app290823.extra.TRACK_INDEX",
                    radio.playlist != null ? radio.playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.mivorio.dev245803.app290823.extra.PLAYER_TYPE", 3);
            radio.startService(playIntent);
        }
    }

    /**
     * Without the cache service, isCached reads false and the cache actions use intents; the rows
     * are redrawn.
     *
     * @param radio The screen that lost the cache service.
     */
    static void clearCacheState(RadioListActivity radio) {
        radio.audioCacheService = null;
        // The cast needs the list adapter to be a BaseAdapter. The redraw happens after isCached
        // starts returning false for every URI.
        BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The steps of showing a track-info result: the lookup task is done, the item is done (so
     * onSaveInstanceState no longer saves a running lookup), and the info dialog opens at the top.
     *
     * @param radio The screen that shows the track info.
     */
    static void clearRefreshState(RadioListActivity radio) {
        // Only the reference is dropped; the task is not cancelled here.
        radio.trackInfoTask = null;
    }

    static void prepareTrackInfo(RadioListActivity radio) {
        radio.trackInfoItem = null;
    }

    static void updateTrackInfoViews(RadioListActivity radio) {
        radio.trackInfoScrollY = 0;
    }
}
