/*
 * Bridges the audio service's bind callbacks into the Radio40341 activity. On connect it stores
 * the service, marks it bound and syncs playback, resuming a paused track that plays here. It then
 * reconciles playlists: an empty service gets the activity's playlist, and a matching one replaces
 * the activity's copy. Disconnection only clears serviceBound.
 */
package com.mivorio.dev245803.app290823;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class AudioServiceConnection
    implements ServiceConnection
{
    final Radio40341 radio;
    
    AudioServiceConnection(Radio40341 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
    {
        // Assumes the binder is a WeakLocalBinder wrapping an AudioService; any other binder
        // throws ClassCastException.
        radio.audioService = (AudioService)((WeakLocalBinder)ibinder).getTarget();
        radio.serviceBound = true;
        radio.syncPlayback();
        // The null check comes first, so getState is never called on a missing target.
        if(radio.audioService != null && radio.isPlayingHere() && radio.audioService.getState() == PlaybackState.Paused)
            radio.resumePlayback();
        if(radio.playlist != null && radio.audioService != null)
        {
            Playlist playlist = radio.audioService.getPlaylist();
            // A null or zero-size service playlist gets the activity's list pushed in, refreshed
            // and set to the default repeat mode.
            if(playlist == null || playlist.size() == 0)
            {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refreshPlaylist();
                radio.audioService.setRepeatMode(Radio40341.defaultRepeatMode());
            } else
            if(radio.playlist.matches(playlist))
            {
                // When the lists match, the activity adopts the service's instance so both refer
                // to one object, and the list adapter is pointed at it as well.
                radio.playlist = playlist;
                radio.audioService.refreshPlaylist();
                radio.audioService.setRepeatMode(Radio40341.defaultRepeatMode());
                // The adapter may be null, so setPlaylist is called only on a non-null adapter.
                PlaylistAdapter playlistadapter = (PlaylistAdapter)radio.getListAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname)
    {
        radio.serviceBound = false;
    }
}
