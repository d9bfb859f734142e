/*
 * Applies the playlist manager service's results to the radio activity. A loaded or expanded
 * playlist replaces the activity's playlist and gets repeat off and the current playlist mode. It
 * is then handed to the audio service unless the service holds a playlist that does not match.
 * When the service holds a matching but not identical list, its current track is carried over to
 * the new copy. A load also resaves the playlist and resyncs the playback display, while an
 * expansion ends the refresh spinner. A failed load starts an expansion, and an expansion error
 * ends the spinner.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio40341$PlaylistManagerReceiver extends BroadcastReceiver {
    final Radio40341 radio;

    public Radio40341$PlaylistManagerReceiver(Radio40341 radio) {
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // This is computed against the playlist before it is replaced. It is true when the
            // service has no playlist or one matching the old list, and then the new list is
            // pushed to the service again further down, even when handOver ends up false.
            boolean audioServicePlaylistSynced = false;
            if (radio.audioService != null) {
                Playlist audioServicePlaylist = radio.audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.matches(radio.playlist)) {
                    audioServicePlaylistSynced = true;
                }
            }
            // Repeat is reset to off for each received playlist. getPlaylistMode still sees the
            // old playlist here because the replacement happens afterwards, so the previous mode
            // carries over.
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = radio.getPlaylistMode();
            Playlist loadedPlaylist =
                    intent.getParcelableExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST");
            if (loadedPlaylist != null) { // Playlist loaded
                // set playlist once its complete, for display
                radio.playlist = loadedPlaylist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playlistMode);
                // radio.playlist was just assigned a non-null value, so only the service needs the
                // check.
                if (radio.audioService != null && radio.playlist != null) {
                    // A service playing a different playlist keeps its own.
                    boolean handOver = true;
                    Playlist audioServicePlaylist = radio.audioService.getPlaylist();
                    if (audioServicePlaylist != null) {
                        Playlist.beginSync();
                        // There are three outcomes. An identical list is handed over unchanged, a
                        // matching but not identical list takes over the service's current track,
                        // and a list that does not match leaves the service with its own playlist.
                        if (!audioServicePlaylist.isIdentical(radio.playlist)) {
                            if (audioServicePlaylist.matches(radio.playlist)) {
                                int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
                                // The service's index is kept only when it points at the item the
                                // service is actually playing. Otherwise that item is looked up in
                                // the new list, first as an item and then by its URI. Example: the
                                // service reports index 3, but its current item sits at index 5 of
                                // the new list, so 5 is used. With no current item the index
                                // becomes -1.
                                if (currentTrackIndex == -1 ||
                                        !AudioItem.isSameTrack(audioServicePlaylist.getItem(currentTrackIndex),
                                        radio.audioService.getCurrentItem())) {
                                    AudioItem track = radio.audioService.getCurrentItem();
                                    if (track != null) {
                                        currentTrackIndex = radio.playlist.indexOf(track);
                                        if (currentTrackIndex == -1) {
                                            currentTrackIndex = radio.playlist.indexOf(track.getUri());
                                        }
                                    } else {
                                        currentTrackIndex = -1;
                                    }
                                }
                                // -1 and out-of-range results are skipped, which leaves the new
                                // playlist's own current index in place.
                                if (radio.playlist.isValidIndex(currentTrackIndex)) {
                                    radio.playlist.setCurrentIndex(currentTrackIndex);
                                }
                            } else {
                                handOver = false;
                            }
                        }
                        // The service's playback state is copied only when the list will be handed
                        // over, so the list shows the state of what is playing.
                        if (handOver) {
                            radio.playlist.setPlaybackState(radio.audioService.getState());
                        }
                    }
                    // When the service had no playlist, handOver stays true and the new list is
                    // installed directly.
                    if (handOver) {
                        radio.audioService.setPlaylist(radio.playlist);
                        radio.audioService.refreshPlaylist();
                    }
                }
                // Binds or rebinds the adapter to the new playlist and restores the scroll
                // position stored in preferences.
                radio.bindList(radio.getListView());
                radio.savePlaylist(); // Resave playlist.
                if (audioServicePlaylistSynced) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refreshPlaylist();
                }
                // This runs after the hand-over, so isPlayingHere compares against the playlist
                // the service now holds.
                radio.syncPlayback();
                // Restores the blinking for a paused service, as the Paused state broadcast does.
                if (radio.audioService != null && radio.isPlayingHere()) {
                    if (radio.audioService.getState() == PlaybackState.Paused) {
                        if (radio.progressTracker != null) {
                            radio.progressTracker.startBlinking();
                        }
                    }
                }
            }
        } else if ("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
            // With no saved playlist loaded, the activity asks the manager to expand one from its
            // resource arrays. The result comes back here as PLAYLIST_EXPANDED.
            radio.expandPlaylist();
        } else if ("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
            // This is the same hand-over as for a loaded playlist. Nothing is resaved here,
            // because the expand request already asks the manager to save, and playback is not
            // resynced.
            boolean audioServicePlaylistSynced = false;
            if (radio.audioService != null) {
                Playlist audioServicePlaylist = radio.audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.matches(radio.playlist)) {
                    audioServicePlaylistSynced = true;
                }
            }
            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = radio.getPlaylistMode();
            Playlist expandedPlaylist =
                    intent.getParcelableExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST");
            if (expandedPlaylist != null) { // Playlist expanded
                // set playlist once its complete, for display
                radio.playlist = expandedPlaylist;
                radio.playlist.setRepeatMode(repeatMode);
                radio.playlist.setPlaylistMode(playlistMode);
                if (radio.audioService != null && radio.playlist != null) {
                    // A service playing a different playlist keeps its own.
                    boolean handOver = true;
                    Playlist audioServicePlaylist = radio.audioService.getPlaylist();
                    if (audioServicePlaylist != null) {
                        Playlist.beginSync();
                        if (!audioServicePlaylist.isIdentical(radio.playlist)) {
                            if (audioServicePlaylist.matches(radio.playlist)) {
                                int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
                                if (currentTrackIndex == -1 ||
                                        !AudioItem.isSameTrack(audioServicePlaylist.getItem(currentTrackIndex),
                                                radio.audioService.getCurrentItem())) {
                                    AudioItem track = radio.audioService.getCurrentItem();
                                    if (track != null) {
                                        currentTrackIndex = radio.playlist.indexOf(track);
                                        if (currentTrackIndex == -1) {
                                            currentTrackIndex = radio.playlist.indexOf(track.getUri());
                                        }
                                    } else {
                                        currentTrackIndex = -1;
                                    }
                                }
                                if (radio.playlist.isValidIndex(currentTrackIndex)) {
                                    radio.playlist.setCurrentIndex(currentTrackIndex);
                                }
                            } else {
                                handOver = false;
                            }
                        }
                        if (handOver) {
                            radio.playlist.setPlaybackState(radio.audioService.getState());
                        }
                    }
                    if (handOver) {
                        radio.audioService.setPlaylist(radio.playlist);
                        radio.audioService.refreshPlaylist();
                    }
                }
                radio.bindList(radio.getListView());
                if (audioServicePlaylistSynced) {
                    radio.audioService.setPlaylist(radio.playlist);
                    radio.audioService.refreshPlaylist();
                }
            }
            // The refresh spinner ends whether or not the broadcast carried a playlist.
            radio.hideRefreshing();
        } else if ("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusString = intent.getStringExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.STATUS");
            if (statusString != null) {
                // A status that names no PlaylistStatus constant makes valueOf throw.
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                    // Only an expansion error changes the screen, by ending the spinner; every
                    // other status is ignored.
                    case ERROR_EXPANDING:
                        radio.hideRefreshing();
                        break;
                    default:
                        break;
                }
            }
        }
    }}
