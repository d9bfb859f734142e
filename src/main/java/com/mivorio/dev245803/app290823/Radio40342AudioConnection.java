/*
 * Binds the screen to the audio service. On connect it stores the service taken from the binder,
 * refreshes the playback controls, resumes a paused playlist, and reconciles the service's
 * playlist with the screen's. On disconnect it only clears serviceBound, leaving audioService as
 * it was.
 */
package com.mivorio.dev245803.app290823;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio40342AudioConnection implements ServiceConnection
{
    final Radio40342 radio;
    Radio40342AudioConnection(final Radio40342 owner)
    {
        radio = owner;
    }
    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service)
    {
        // The binder must be a WeakLocalBinder; the null checks below allow for getTarget
        // returning no service.
        radio.audioService = (com.mivorio.dev245803.app290823.AudioService)((WeakLocalBinder)service).getTarget();
        radio.serviceBound = true;
        
        // The controls are refreshed before the resume check, so they first reflect the service's
        // state as found at connect time.
        radio.updatePlaybackUi();
        if (radio.audioService != null &&
                radio.isPlaylistPlaying() && radio.audioService.getState() == PlaybackState.Paused)
        {
            // Resumes only when the screen treats its playlist as playing and the service reports
            // Paused.
            radio.play();
        }
        
        if (radio.playlist != null && radio.audioService != null)
        {
            final Playlist test = radio.audioService.getPlaylist();
            // A non-empty service playlist is adopted, and the adapter is repointed at it, when it
            // matches this screen's. An empty or missing one is replaced by the local playlist.
            if (test != null && test.size() != 0)
            {
                // A non-empty service playlist that does not match is left in the service, and the
                // screen keeps its own.
                if (radio.playlist.matches(test))
                {
                    // Adopting the service's instance leaves the screen, the service and the
                    // adapter sharing one playlist object.
                    radio.playlist = test;
                    radio.audioService.refreshPlaylist();
                    radio.audioService.setRepeatMode(radio.defaultRepeatMode());
                    final PlaylistAdapter adapter = (PlaylistAdapter)radio.getListAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(test);
                }
            }
            else
            {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refreshPlaylist();
                radio.audioService.setRepeatMode(radio.defaultRepeatMode());
            }
        }
    }
    @Override
    public void onServiceDisconnected(final ComponentName arg0)
    {
        radio.serviceBound = false;
    }
}
