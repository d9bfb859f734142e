/*
 * Updates the radio activity's player controls from the audio service's broadcasts, but only while
 * that service is playing the activity's own playlist. State changes switch between play and
 * pause, reset or resume the time text and seek bar, and stop or start the blinking of the time
 * text. Position broadcasts move the seek bar and time text, and now-playing and error broadcasts
 * set the track title. The receiver reads and writes the activity's package-visible fields
 * directly, so it depends on the activity having looked up or cleared them in its own lifecycle
 * code.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio40341$AudioServiceReceiver extends BroadcastReceiver {
    final Radio40341 radio;

    /**
     * Keeps the activity that built it; the activity creates one in onStart and unregisters it in
     * onStop.
     */
    public Radio40341$AudioServiceReceiver(Radio40341 radio) {
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts about another playlist are ignored entirely, so a service playing a different
        // list leaves this screen untouched.
        if (radio.isPlayingHere()) {
            if ("com.mivorio.dev245803.app290823.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev245803.app290823.extra.STATE");
                intent.getIntExtra("com.mivorio.dev245803.app290823.extra.PLAYER_TYPE", 0);
                // The sender must put the name of a PlaybackState constant in the STATE extra;
                // Enum.valueOf throws when the name is missing or unknown.
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button, since updatePlayPause(true) still requires
                    // isPlayingHere. It also rewinds the display to 0:00 before any position
                    // broadcast arrives.
                    case Preparing: {
                        if (radio.audioService != null) {
                            radio.setTrackTitle(radio.audioService.getNowPlayingText());
                        }
                        radio.updatePlayPause(true);
                        if (radio.progressTracker != null && radio.timeCurrent != null) {
                            radio.progressTracker.stopBlinking();
                            radio.timeCurrent.setVisibility(View.VISIBLE);
                        }

                        if (radio.seekBar != null) {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // onStop clears the cached seek bar, so it is looked up again here before
                        // being reset.
                        if (radio.seekBar == null) {
                            radio.seekBar = (SeekBar)radio.findViewById(R.id.seekbar);
                        }
                        if (radio.seekBar != null) {
                            radio.seekBar.setProgress(0);
                        }
                        radio.setTimeText("0:00");
                        radio.updatePlayPause(false);
                        if (radio.progressTracker != null && radio.timeCurrent != null) {
                            radio.progressTracker.stopBlinking();
                            radio.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it is null or already shows the no-track
                        // text, so a stopped player keeps that placeholder.
                        if (radio.statusText != null &&
                                !radio.statusText.equals(radio.getString(R.string.no_track))) {
                            radio.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // syncPlayback rereads the position and title from the service and, while
                        // it plays, schedules the progress updater.
                        radio.syncPlayback();
                        radio.updatePlayPause(true);
                        if (radio.progressTracker != null && radio.timeCurrent != null) {
                            radio.progressTracker.stopBlinking();
                            radio.timeCurrent.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused keeps the time text but starts the tracker's blinking; the other
                    // three states stop it.
                    case Paused: {
                        radio.updatePlayPause(false);
                        if (radio.progressTracker != null) {
                            radio.progressTracker.startBlinking();
                        }
                        break;
                    }
                }

                // The list is redrawn after every state change, whichever case ran.
                BaseAdapter adapter = (BaseAdapter)radio.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app290823.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches update the time text, and the seek bar moves only when it exists.
                // A missing extra reads as 0 and shows as the formatted zero duration.
                if (radio.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app290823.extra.SEEK_POSITION", 0);
                    radio.seekBar.setProgress(position);
                    radio.setTimeText(FormatUtils.formatDuration(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app290823.extra.SEEK_POSITION", 0);
                    radio.setTimeText(FormatUtils.formatDuration(position));
                }
            } else if ("com.mivorio.dev245803.app290823.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev245803.app290823.extra.NOW_PLAYING_TEXT");
                String status = "";
                // An empty or missing text shows the no-track string. Otherwise a stopped service
                // blanks the title when it currently holds real text. For example, stopped with
                // title "Song A" and new text "Song B" gives ""; stopped with a null or no-track
                // title gives "Song B".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    status = radio.getString(R.string.no_track);
                } else {
                    status = nowPlaying;
                    if (radio.audioService != null) {
                        if (radio.audioService.getState() == PlaybackState.Stopped) {
                            if (radio.statusText != null &&
                                    !radio.statusText.equals(radio.getString(R.string.no_track))) {
                                status = "";
                            }
                        }
                    }
                }
                radio.setTrackTitle(status);
            } else if ("com.mivorio.dev245803.app290823.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev245803.app290823.extra.ERROR_MESSAGE");
                // An error without a message leaves the title unchanged.
                if (message != null) {
                    radio.setTrackTitle(message);
                }
            }
        }
    }
}
