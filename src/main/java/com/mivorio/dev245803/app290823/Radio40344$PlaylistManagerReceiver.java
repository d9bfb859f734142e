/*
 * Handles the replies of the playlist manager service; the activity registers this receiver in
 * onStart. A load request ends in either PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. On
 * PLAYLIST_LOADED the attached playlist replaces the activity's own and is handed to the audio
 * service, saved and shown. PLAYLIST_NOT_LOADED starts an expansion from the resource arrays.
 * PLAYLIST_EXPANDED adopts the expanded playlist the same way and ends the refresh spinner, and an
 * ERROR carrying ERROR_EXPANDING ends it as well.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver class for playlist load actions.
 *
 */
public class Radio40344$PlaylistManagerReceiver extends BroadcastReceiver {

    final Radio40344 activity;

    public Radio40344$PlaylistManagerReceiver(Radio40344 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Are we connected to the audio service?
            boolean syncAudioService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
            // Refresh the list.
            RepeatMode repeatMode = RepeatMode.OFF;
            // syncAudioService above was computed against the previous activity.playlist, and the
            // mode is read here for the same reason. getPlaylistMode consults the current playlist
            // first, so reading it before the swap carries the user's shuffle setting into the
            // loaded playlist.
            PlaylistMode mode = activity.getPlaylistMode();
            Playlist attachedPlaylist = intent.getParcelableExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST");
            // Without a PLAYLIST extra nothing changes: the old playlist, list and service state
            // all stay as they were.
            if (attachedPlaylist != null) {
                activity.playlist = attachedPlaylist;
                // Reconfigure the playlist.
                activity.playlist.setRepeatMode(repeatMode);
                // Repeat mode always starts at OFF after a reload, whatever the stored playlist
                // held.
                activity.playlist.setPlaylistMode(mode);

                // Hand the new playlist to the audio service.
                activity.syncServicePlaylist(activity.playlist);

                // Update UI.
                activity.updateList(activity.getListView());

                // Save the playlist.
                activity.savePlaylist();
                // This second hand-off runs when the service had no playlist or was playing the
                // previous one. It also covers the case where syncServicePlaylist returned early
                // because the service's playlist did not match the new one.
                if (syncAudioService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
                // Update the now playing text.
                activity.updateNowPlayingUi();
                // updateNowPlayingUi never starts blinking, so without this step a paused service
                // would show a steady time after the reload.
                if (activity.audioService != null && activity.isPlaylistActive()) {
                    PlaybackState playbackState = activity.audioService.getState();
                    if (playbackState == PlaybackState.Paused) {
                        if (activity.progressTracker != null) {
                            activity.progressTracker.startBlinking();
                        }
                    }
                }
            }
        } else if ("com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // expandPlaylist shows the refresh spinner; PLAYLIST_EXPANDED or an ERROR with
            // ERROR_EXPANDING below later hides it.
            activity.expandPlaylist();
        } else if ("com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Are we connected to the audio service?
            boolean syncAudioService = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
            // Refresh the list.
            RepeatMode repeatMode = RepeatMode.OFF;
            // This branch matches PLAYLIST_LOADED except for two points. The playlist is not saved
            // here, because expandPlaylist asks the manager to save after expanding. The spinner
            // is hidden even when no playlist is attached.
            PlaylistMode mode = activity.getPlaylistMode();
            Playlist attachedPlaylist = intent.getParcelableExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST");
            if (attachedPlaylist != null) {
                activity.playlist = attachedPlaylist;
                // Reconfigure the playlist.
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(mode);

                // Hand the new playlist to the audio service.
                activity.syncServicePlaylist(activity.playlist);

                // Update UI.
                activity.updateList(activity.getListView());

                if (syncAudioService) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }
            // Update UI.
            activity.hideRefreshProgress();
        } else if ("com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        } else if ("com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.STATUS");
            if (status != null) {
                // STATUS must name a PlaylistStatus constant or valueOf throws; only
                // ERROR_EXPANDING is acted on, so a failed expansion does not leave the spinner
                // running.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                        activity.hideRefreshProgress();
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
