/*
 * Handles the playlist manager's answers for Radio40342. A loaded or expanded playlist replaces
 * the activity's playlist, gets repeat OFF and the screen's current shuffle mode, is attached to
 * the audio service and is shown in the list. A PLAYLIST_NOT_LOADED answer leads to an expand
 * request. An expand result, or an ERROR status of ERROR_EXPANDING, hides the refresh spinner.
 * PLAYLIST_SAVED and unknown actions are ignored.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio40342$PlaylistManagerReceiver extends BroadcastReceiver
{
    public Radio40342$PlaylistManagerReceiver(Radio40342 radio)
    {
        super();
        activity = radio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        if ("com.mivorio.dev245803.app290823.Radio40342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            boolean checkRelationship;
            
            // This is evaluated before activity.playlist is replaced. The service is re-pointed
            // below only if it had no playlist or held one that matches the old screen playlist,
            // so a service playing another screen's list is left alone.
            checkRelationship = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
            
            // Read before the swap, so the mode comes from the old playlist (or from the service,
            // or SEQUENTIAL) and carries over to the loaded one.
            PlaylistMode playlistMode = activity.getPlaylistMode();
            RepeatMode repeatMode = RepeatMode.OFF;
            Playlist loadedPlaylist = intent.getParcelableExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST");
            
            // A missing PLAYLIST extra leaves the current playlist, the list and the service
            // unchanged.
            if (loadedPlaylist != null)
            {
                activity.playlist = loadedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                // attachPlaylistToService runs after activity.playlist already equals
                // loadedPlaylist, which affects its isIdentical comparison.
                activity.attachPlaylistToService(activity.playlist);
                activity.refreshList(activity.getListView());
                // The load path writes the playlist back to the JSON file here. The expand path
                // skips this because expandPlaylist already asks the manager to save after
                // expanding.
                activity.savePlaylist();
                
                if (checkRelationship)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
                
                // Once the new playlist is attached, the clock and buttons are refreshed. If the
                // service is paused on this playlist, the clock starts blinking, as a Paused
                // broadcast would have made it do.
                activity.updatePlaybackUi();
                
                if (activity.audioService != null && activity.isPlaylistPlaying() && activity.audioService.getState() == PlaybackState.Paused)
                {
                    if (activity.progressTracker != null)
                    {
                        activity.progressTracker.startBlinking();
                    }
                }
            }
        }
        else if ("com.mivorio.dev245803.app290823.Radio40342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
        {
            activity.expandPlaylist();
        }
        else if ("com.mivorio.dev245803.app290823.Radio40342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            boolean checkRelationship;
            
            // The same relationship check as on the load path, again taken before the playlist is
            // swapped.
            checkRelationship = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));
            
            PlaylistMode playlistMode = activity.getPlaylistMode();
            RepeatMode repeatMode = RepeatMode.OFF;
            Playlist expandedPlaylist = intent.getParcelableExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST");
            
            if (expandedPlaylist != null)
            {
                activity.playlist = expandedPlaylist;
                activity.playlist.setRepeatMode(repeatMode);
                activity.playlist.setPlaylistMode(playlistMode);
                activity.attachPlaylistToService(activity.playlist);
                activity.refreshList(activity.getListView());
                
                if (checkRelationship)
                {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.refreshPlaylist();
                }
            }
            
            // Hidden even when the parcel is null, so a failed expansion still stops the spinner.
            activity.hideRefreshProgress();
        }
        else if ("com.mivorio.dev245803.app290823.Radio40342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
        {
        }
        else if (!"com.mivorio.dev245803.app290823.Radio40342.PlaylistManager.broadcast.ERROR".equals(action))
        {
        }
        else
        {
            String statusCode = intent.getStringExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.STATUS");
            
            if (statusCode != null)
            {
                // valueOf throws for a STATUS name outside PlaylistStatus. Only ERROR_EXPANDING
                // acts; it clears the spinner that expandPlaylist started.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusCode);
                
                switch (playlistStatus)
                {
                default:
                    break;
                case ERROR_EXPANDING:
                    activity.hideRefreshProgress();
                    break;
                }
            }
        }
    }
    
    final Radio40342 activity;
}
