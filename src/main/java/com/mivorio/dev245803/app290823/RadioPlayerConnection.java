/*
 * Stores the bound audio service on the screen and refreshes the playback controls. It then
 * resumes this playlist if it was paused, and reconciles the service's playlist with the screen's.
 */
package com.mivorio.dev245803.app290823;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class RadioPlayerConnection implements ServiceConnection {
    final Radio40343 radio;

    RadioPlayerConnection(Radio40343 r) {
        radio = r;
    }

    @Override
    public final void onServiceConnected(ComponentName cname, IBinder ibinder) {
        WeakLocalBinder binder = (WeakLocalBinder) ibinder;
        radio.audioService = (AudioService) binder.getTarget();
        radio.serviceBound = true;
        radio.updatePlaybackUi();
        // Resuming applies only when the service is paused on this screen's own playlist.
        if (radio.audioService != null && radio.isPlayingThisPlaylist()
                && radio.audioService.getState() == PlaybackState.Paused) {
            Radio40343.resumePlayback(radio);
        }
        // A non-empty service playlist that does not match is left alone, and nothing is pushed to
        // the service.
        if (radio.playlist != null && radio.audioService != null) {
            Playlist currentPlaylist = radio.audioService.getPlaylist();
            // A missing or empty service playlist is replaced by the activity's own. The service's
            // copy of this same list wins instead and is pushed into the list adapter.
            if (currentPlaylist == null || currentPlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refreshPlaylist();
                // The repeat mode is pushed in both branches so the service follows the screen's
                // setting after each bind.
                radio.audioService
                        .setRepeatMode(Radio40343.getRepeatMode());
            } else if (radio.playlist.matches(currentPlaylist)) {
                // Adopting the service's instance keeps the screen, the adapter and the service on
                // one shared playlist object.
                radio.playlist = currentPlaylist;
                radio.audioService.refreshPlaylist();
                radio.audioService
                        .setRepeatMode(Radio40343.getRepeatMode());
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
        radio.serviceBound = false;
    }
}
