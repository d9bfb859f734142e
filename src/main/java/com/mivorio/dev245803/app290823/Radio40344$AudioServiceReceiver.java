/*
 * Turns broadcasts from the audio service into updates of the playlist activity's buttons, title,
 * seek bar and time text. The activity registers it in onStart for the five actions it tests and
 * unregisters it in onStop, so it runs only while the activity is started. Every broadcast is
 * dropped unless isPlaylistActive holds, meaning the activity's playlist matches the one the
 * service plays, so playback of another playlist never touches this screen. The receiver reads and
 * writes the activity's package-visible fields directly and relies on the lazy view lookups in
 * setTimeText and setTrackTitle when those views are still null.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

/**
 * Audio service receiver class.
 */
public class Radio40344$AudioServiceReceiver extends BroadcastReceiver {

    final Radio40344 activity;

    /**
     * The activity is held for the receiver's whole lifetime; the activity drops its own reference
     * to the receiver in onStop, right after unregistering it.
     */
    public Radio40344$AudioServiceReceiver(Radio40344 activity) {
        this.activity = activity;
    }

    /**
     * React to messages from the audio service.
     *
     * @param context Context.
     * @param intent  Broadcast intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // isPlaylistActive also requires a non-null audioService, so the branches below start with
        // a connected service at the moment of this check.
        if (activity.isPlaylistActive()) {
            if ("com.mivorio.dev245803.app290823.broadcast.STATE_CHANGED".equals(action)) {
                // Extract new state.
                String newState = intent.getStringExtra("com.mivorio.dev245803.app290823.extra.STATE");
                intent.getIntExtra("com.mivorio.dev245803.app290823.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant; a missing or
                // unknown value makes valueOf throw, and the exception propagates out of
                // onReceive.
                PlaybackState state = PlaybackState.valueOf(newState);
                switch (state) {
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        // Preparing already counts as playing for the buttons, so the pause button
                        // shows while the track buffers, and the seek bar and time text restart at
                        // zero.
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressTracker != null) {
                            // The time view is forced visible right after blinking stops, so it is
                            // not left in whatever visibility the blink last set; without a time
                            // view the blinking is not stopped here.
                            if (activity.timeCurrentView != null) {
                                activity.progressTracker.stopBlinking();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        break;
                    case Playing:
                        // updateNowPlayingUi rereads the position from the service and schedules
                        // the position updater, so leaving pause picks up the current time.
                        activity.updateNowPlayingUi();
                        activity.updatePlayPauseButtons(true);
                        if (activity.progressTracker != null) {
                            if (activity.timeCurrentView != null) {
                                activity.progressTracker.stopBlinking();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressTracker != null) {
                            // Blinking the time display marks the paused state, and passing false
                            // to updatePlayPauseButtons brings the play button back.
                            activity.progressTracker.startBlinking();
                        }
                        break;
                    case Stopped:
                        // Reset the seek bar and time text.
                        if (activity.seekBar == null) {
                            // onStop nulls seekBar, so it is looked up again here; only the
                            // Stopped case does this, and the other cases simply skip a missing
                            // seek bar.
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        activity.updatePlayPauseButtons(false);
                        if (activity.progressTracker != null) {
                            if (activity.timeCurrentView != null) {
                                activity.progressTracker.stopBlinking();
                                activity.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (activity.statusText != null) {
                            // After a stop the title is blanked unless it already shows the
                            // no_track text, so the no-track message survives a stop while a track
                            // title does not.
                            if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
                                activity.setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Update list in case a playback state has changed.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev245803.app290823.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches set the time text; the seek bar moves only when it exists, and a
                // missing SEEK_POSITION extra counts as position 0.
                if (activity.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app290823.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    String time = FormatUtils.formatDuration(position);
                    activity.setTimeText(time);
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app290823.extra.SEEK_POSITION", 0);
                    String time = FormatUtils.formatDuration(position);
                    activity.setTimeText(time);
                }
            } else if ("com.mivorio.dev245803.app290823.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the now playing text.
                String text = intent.getStringExtra("com.mivorio.dev245803.app290823.extra.NOW_PLAYING_TEXT");
                // A missing or empty text is replaced by the no_track string, so the title area is
                // not left blank for that reason.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped) {
                    if (activity.statusText != null) {
                        if (!activity.statusText.equals(activity.getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                activity.setTrackTitle(text);
            } else if ("com.mivorio.dev245803.app290823.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on a track change.
            } else if ("com.mivorio.dev245803.app290823.broadcast.ERROR".equals(action)) {
                // A null ERROR_MESSAGE leaves the title untouched; otherwise the error text takes
                // the title's place and is also recorded in statusText.
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app290823.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }

}
