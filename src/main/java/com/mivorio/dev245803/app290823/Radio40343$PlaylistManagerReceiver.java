/*
 * Installs playlists produced by Radio40343_PlaylistManager into a Radio40343 activity. A loaded
 * or expanded playlist replaces the activity's list, takes on the activity's current repeat and
 * playlist modes, is handed to the audio service and is bound to the list adapter. When there is
 * no saved playlist, the receiver asks for one to be expanded from resources instead. Refresh
 * progress in the action bar ends when expansion finishes or fails.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives that the playlist was loaded and provides it to the displaying
 * activity.
 */
public class Radio40343$PlaylistManagerReceiver extends BroadcastReceiver {

  /**
   * Initializes a new receiver connected to the given activity
   */
  public Radio40343$PlaylistManagerReceiver(Radio40343 activity) {
    this.activity = activity;
  }
  
  final Radio40343 activity;

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    
    if("com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
      // Computed before the field is replaced, so it records whether the service had no playlist
      // or was playing the activity's previous list; only in that case is the service switched to
      // the new one below.
      boolean updateService = activity.audioService != null &&
          (activity.audioService.getPlaylist() == null ||
          activity.audioService.getPlaylist().matches(activity.playlist));
      
      // Update the playlist.
      RepeatMode repeatMode = activity.getRepeatMode();
      // Modes are read from the outgoing state and written onto the incoming playlist, so a reload
      // keeps the current shuffle and repeat choices.
      PlaylistMode mode = activity.getPlaylistMode();
      Playlist loadedPlaylist = intent.getParcelableExtra(
          "com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST");
      if(loadedPlaylist != null) {
        activity.playlist = loadedPlaylist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(mode);
        // The field has already been replaced at this point, so inside attachPlaylistToService the
        // activity's playlist and the argument are the same object.
        activity.attachPlaylistToService(activity.playlist);

        // Add the playlist items to the list adapter and cause the ListView to
        // be refreshed
        activity.setupListAdapter(activity.getListView());
        
        // Save the newly loaded playlist.
        activity.savePlaylist();
        
        // Update the playback service now, and then update the UI.
        if(updateService) {
          // Set again here because attachPlaylistToService returns without handing over a playlist
          // that does not match the service's current one.
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refreshPlaylist();
        }
        activity.updatePlaybackUi();
        // If the service is paused on this list, the blinking time display used for pauses is
        // started again.
        if((activity.audioService != null) && activity.isPlayingThisPlaylist()) {
          if(activity.audioService.getState() == PlaybackState.Paused) {
            if(activity.progressTracker != null) {
              activity.progressTracker.startBlinking();
            }
          }
        }
      }
  
    } else if("com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        .equals(action)) {
      
      // No saved playlist, so build it from the resources
      activity.expandPlaylist();
      
    } else if("com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
        .equals(action)) {
      boolean updateService = activity.audioService != null &&
          (activity.audioService.getPlaylist() == null ||
          activity.audioService.getPlaylist().matches(activity.playlist));
      
      // Update the playlist.
      RepeatMode repeatMode = activity.getRepeatMode();
      PlaylistMode mode = activity.getPlaylistMode();
      Playlist expandedPlaylist = intent.getParcelableExtra(
          "com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST");
      if(expandedPlaylist != null) {
        activity.playlist = expandedPlaylist;
        activity.playlist.setRepeatMode(repeatMode);
        activity.playlist.setPlaylistMode(mode);
        activity.attachPlaylistToService(activity.playlist);
  
        // Add the playlist items to the list adapter and cause the ListView to
        // be refreshed
        activity.setupListAdapter(activity.getListView());
        
        // Update the playback service now.
        if(updateService) {
          activity.audioService.setPlaylist(activity.playlist);
          activity.audioService.refreshPlaylist();
        }
      }
      
      // Runs even when the broadcast carries no playlist, so the spinner started by expandPlaylist
      // always stops.
      activity.hideRefreshProgress();
  
    } else if("com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      // Nothing to do once the playlist is saved.
    } else if("com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.broadcast.ERROR".equals(action)) {
      String statusString = intent.getStringExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.STATUS");
      if(statusString != null) {
        // An unrecognized status name makes valueOf throw; only ERROR_EXPANDING has an effect, and
        // it stops the refresh spinner.
        PlaylistStatus status = PlaylistStatus.valueOf(statusString);
        switch(status) {
        case ERROR_EXPANDING:
          activity.hideRefreshProgress();
          break;
        }
      }
    }
  }

}
