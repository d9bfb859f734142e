/*
 * Handles the audio service binding for Radio40344. On connect it stores the service, sets
 * serviceBound and refreshes the now-playing display. It resumes a paused playback that belongs to
 * this screen, then settles which playlist object both sides share. An empty service playlist is
 * filled from the screen's, and a matching one is adopted by the screen. A service playlist that
 * does not match is left as it is.
 */
package com.mivorio.dev245803.app290823;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Receives the audio service binding for Radio40344 and reconciles its playlist with the
 * service's.
 */
final class Radio40344PlayerConnection implements ServiceConnection {
    final Radio40344 radio;

    Radio40344PlayerConnection(Radio40344 r) {
        radio = r;
    }

    @Override
    public final void onServiceConnected(ComponentName cname, IBinder ibinder) {
        // The cast holds only for a WeakLocalBinder; any other binder type throws
        // ClassCastException.
        WeakLocalBinder binder = (WeakLocalBinder) ibinder;
        radio.audioService = (AudioService) binder.getTarget();
        radio.serviceBound = true;
        radio.updateNowPlayingUi();
        // Resumes only if this activity's playlist is active and the service is paused.
        if (radio.audioService != null && radio.isPlaylistActive()
                && radio.audioService.getState() == PlaybackState.Paused) {
            // resumePlayback pushes the screen's playlist to the service before playing. This
            // resume therefore runs with the screen's list, ahead of the reconciliation below.
            Radio40344.resumePlayback(radio);
        }
        if (radio.playlist != null && radio.audioService != null) {
            Playlist currentPlaylist = radio.audioService.getPlaylist();
            // A missing or empty service playlist takes the activity's. The service's copy of this
            // same list replaces the activity's and is pushed into the adapter.
            if (currentPlaylist == null || currentPlaylist.size() == 0) {
                // Both branches refresh the service and reapply the stored repeat mode.
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refreshPlaylist();
                radio.audioService
                        .setRepeatMode(Radio40344.getRepeatMode());
            } else if (radio.playlist.matches(currentPlaylist)) {
                // From here the screen and the service hold the same Playlist object, so changes
                // made through either reference are seen by both.
                radio.playlist = currentPlaylist;
                radio.audioService.refreshPlaylist();
                radio.audioService
                        .setRepeatMode(Radio40344.getRepeatMode());
                PlaylistAdapter adapter = (PlaylistAdapter) radio
                        .getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName cname) {
        // Only the bound flag is cleared. audioService keeps its last reference.
        radio.serviceBound = false;
    }
}
