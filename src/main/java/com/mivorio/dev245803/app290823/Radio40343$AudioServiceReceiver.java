/*
 * Reacts to playback broadcasts from the audio service by updating a Radio40343 activity's title,
 * play and pause buttons, seek bar, time text and blinking time display. Every broadcast is
 * ignored unless the activity's playlist matches the one the service plays, so playback of another
 * list never changes this screen. State changes go through a switch on PlaybackState and end by
 * redrawing the list rows, while position, now-playing text and error broadcasts each update one
 * part of the display. The activity registers this receiver in onStart and unregisters it in
 * onStop.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio40343$AudioServiceReceiver extends BroadcastReceiver {

  final Radio40343 activity;

  /**
   * @param activity The activity whose views are updated
   */
  public Radio40343$AudioServiceReceiver(Radio40343 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // isPlayingThisPlaylist is false while the service is not connected or the activity has no
    // playlist, so nothing below runs until both exist.
    boolean itsForMe = activity.isPlayingThisPlaylist();
    if(itsForMe) {
      if("com.mivorio.dev245803.app290823.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.mivorio.dev245803.app290823.extra.STATE");
        intent.getIntExtra("com.mivorio.dev245803.app290823.extra.PLAYER_TYPE", 0);

        // A missing or unrecognized STATE extra makes valueOf throw, so the sender must use an
        // exact PlaybackState name.
        PlaybackState status = PlaybackState.valueOf(state);
        switch(status) {
        // Preparing resets the seek bar and time to 0:00 and already shows the pause button, so
        // the controls look active before audio starts.
        case Preparing:
          if(activity.audioService != null) {
            activity.setTrackTitle(activity.audioService.getNowPlayingText());
          }
          activity.updatePlayPauseButtons(true);
          // Stopping the blink and forcing the time view visible undoes the blinking that the
          // Paused case starts.
          if(activity.progressTracker != null) {
            if(activity.currentTimeView != null) {
              activity.progressTracker.stopBlinking();
              activity.currentTimeView.setVisibility(View.VISIBLE);
            }
          }
          if(activity.seekBar != null) {
            activity.seekBar.setProgress(0);
          }
          activity.setCurrentTimeText("0:00");
          break;
          
        case Playing:
          activity.updatePlaybackUi();
          activity.updatePlayPauseButtons(true);
          if(activity.progressTracker != null) {
            if(activity.currentTimeView != null) {
              activity.progressTracker.stopBlinking();
              activity.currentTimeView.setVisibility(View.VISIBLE);
            }
          }
          break;
          
        case Paused:
          activity.updatePlayPauseButtons(false);
          if(activity.progressTracker != null) {
            activity.progressTracker.startBlinking();
          }
          
          break;
          
        case Stopped:
          // seekBar is cleared in onStop, so it is looked up again here before being reset.
          if(activity.seekBar == null) {
            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
          }
          if(activity.seekBar != null) {
            activity.seekBar.setProgress(0);
          }
          activity.setCurrentTimeText("0:00");
          activity.updatePlayPauseButtons(false);
          if(activity.progressTracker != null) {
            if(activity.currentTimeView != null) {
              activity.progressTracker.stopBlinking();
              activity.currentTimeView.setVisibility(View.VISIBLE);
            }
          }
          // A real track title is blanked on stop, but a title that already equals the no_track
          // text is left in place, and so is a null statusText.
          if((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
            activity.setTrackTitle("");
          }
          break;
        }
        // The rows are redrawn after every state change so that they can show the new playback
        // state.
        BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
          
      } else if("com.mivorio.dev245803.app290823.broadcast.POSITION_CHANGED".equals(action)) {
        // Both branches show the formatted position, but the seek bar moves only while the
        // activity still holds it, because onStop clears it.
        if(activity.seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev245803.app290823.extra.SEEK_POSITION", 0);
          activity.seekBar.setProgress(position);
          activity.setCurrentTimeText(FormatUtils.formatDuration(position));
        } else {
          int position = intent.getIntExtra("com.mivorio.dev245803.app290823.extra.SEEK_POSITION", 0);
          activity.setCurrentTimeText(FormatUtils.formatDuration(position));
        }
      } else if("com.mivorio.dev245803.app290823.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev245803.app290823.extra.NOW_PLAYING_TEXT");
        // Empty or missing text falls back to the no_track string; while the service is stopped,
        // real text becomes an empty title unless the current status already shows no_track.
        if((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = activity.getString(R.string.no_track);
        } else {
          if((activity.audioService != null) &&
              (activity.audioService.getState() == PlaybackState.Stopped)) {
            if((activity.statusText != null) && !activity.statusText.equals(activity.getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        activity.setTrackTitle(nowPlayingText);
      } else if("com.mivorio.dev245803.app290823.broadcast.TRACK_CHANGED".equals(action)) {
        // Track changes need no handling here.
      } else if("com.mivorio.dev245803.app290823.broadcast.ERROR".equals(action)) {
        // An error without a message leaves the title unchanged.
        String statusMessage = intent.getStringExtra("com.mivorio.dev245803.app290823.extra.ERROR_MESSAGE");
        if(statusMessage != null) {
          activity.setTrackTitle(statusMessage);
        }
      }
    }
    
  }

}
