/*
 * Applies the audio service's broadcasts to the owning Radio40342 screen: playback state changes,
 * seek positions, now-playing text and error messages. The receiver writes straight into the
 * activity's package-visible fields (seekBar, currentTimeView, statusText) and calls its UI
 * helpers such as setTrackTitle, setCurrentTime and updatePlayPauseButtons. The activity registers
 * it in onStart for five actions and unregisters it in onStop. TRACK_CHANGED, and any action other
 * than the handled ones, is received but changes nothing.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio40342$AudioServiceReceiver extends BroadcastReceiver
{
    /**
     * The activity is fixed for the receiver's whole life; every branch of onReceive reads or
     * writes this one instance.
     */
    public Radio40342$AudioServiceReceiver(Radio40342 radio)
    {
        super();
        activity = radio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        // All handling sits inside this check, so for a foreign playlist the extras are never read
        // and PlaybackState.valueOf below is never reached.
        if (activity.isPlaylistPlaying())
        {
            if ("com.mivorio.dev245803.app290823.broadcast.STATE_CHANGED".equals(action))
            {
                String playbackState = intent.getStringExtra("com.mivorio.dev245803.app290823.extra.STATE");
                intent.getIntExtra("com.mivorio.dev245803.app290823.extra.PLAYER_TYPE", 0);
                
                // PlaybackState.valueOf throws IllegalArgumentException for a name that is not a
                // constant and NullPointerException when the STATE extra is missing, so the sender
                // has to supply an exact PlaybackState name.
                switch (PlaybackState.valueOf(playbackState))
                {
                default:
                    break;
                // A new track is starting. The title comes from the service, the pause button is
                // shown, blinking stops, and the seek bar and clock go back to 0 before any
                // POSITION_CHANGED arrives.
                case Preparing:
                    
                    if (activity.audioService != null)
                    {
                        String trackTitle = activity.audioService.getNowPlayingText();
                        activity.setTrackTitle(trackTitle);
                    }
                    
                    // Passing true shows the pause button here, because the isPlaylistPlaying()
                    // guard above has already passed.
                    activity.updatePlayPauseButtons(true);
                    
                    if (activity.progressTracker != null)
                    {
                        if (activity.currentTimeView != null)
                        {
                            activity.progressTracker.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    if (activity.seekBar != null)
                    {
                        activity.seekBar.setProgress(0);
                    }
                    
                    activity.setCurrentTime("0:00");
                    break;
                case Playing:
                    
                    // updatePlaybackUi refreshes the clock from getPosition() and schedules
                    // progressUpdater while the service reports isPlaying().
                    activity.updatePlaybackUi();
                    activity.updatePlayPauseButtons(true);
                    
                    if (activity.progressTracker != null)
                    {
                        if (activity.currentTimeView != null)
                        {
                            activity.progressTracker.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case Stopped:
                    
                    // onStop sets seekBar to null, so after a restart it is looked up again here
                    // before being reset.
                    if (activity.seekBar == null)
                    {
                        activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                    }
                    
                    if (activity.seekBar != null)
                    {
                        activity.seekBar.setProgress(0);
                    }
                    
                    activity.setCurrentTime("0:00");
                    activity.updatePlayPauseButtons(false);
                    
                    if (activity.progressTracker != null)
                    {
                        if (activity.currentTimeView != null)
                        {
                            activity.progressTracker.stopBlinking();
                            activity.currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    
                    // The title is cleared only when it shows real text. A null statusText, or one
                    // equal to the no_track placeholder, leaves the title as it is.
                    if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                    {
                        activity.setTrackTitle("");
                    }
                    break;
                // Paused keeps the current position and seek bar value; it only swaps to the play
                // button and starts the clock blinking.
                case Paused:
                    
                    activity.updatePlayPauseButtons(false);
                    
                    if (activity.progressTracker != null)
                    {
                        activity.progressTracker.startBlinking();
                    }
                    break;
                }
                
                // Runs after every STATE_CHANGED, whichever state it named, so the list rows are
                // redrawn from the adapter.
                BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
                
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev245803.app290823.broadcast.POSITION_CHANGED".equals(action))
            {
                // Both branches set the clock text from FormatUtils.formatDuration, and a missing
                // SEEK_POSITION extra reads as 0. Only the seek bar update depends on the bar
                // having been found.
                if (activity.seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app290823.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    activity.setCurrentTime(FormatUtils.formatDuration(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev245803.app290823.extra.SEEK_POSITION", 0);
                    activity.setCurrentTime(FormatUtils.formatDuration(position));
                }
            }
            else if ("com.mivorio.dev245803.app290823.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev245803.app290823.extra.NOW_PLAYING_TEXT");
                
                // Missing or empty text becomes the no_track placeholder. While getState() is Stopped and
                // the title shows anything else, the new text is blanked instead.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (activity.audioService != null && activity.audioService.getState() == PlaybackState.Stopped)
                    {
                        if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }
                else
                {
                    nowPlayingText = activity.getString(R.string.no_track);
                }
                
                activity.setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev245803.app290823.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if (!"com.mivorio.dev245803.app290823.broadcast.ERROR".equals(action))
            {
            }
            else
            {
                // Only the ERROR action reaches this branch, because the else-if above catches
                // every other action. A null message leaves the title alone; otherwise the error
                // text replaces both the title view and statusText.
                String errorMessage = intent.getStringExtra("com.mivorio.dev245803.app290823.extra.ERROR_MESSAGE");
                
                if (errorMessage != null)
                {
                    activity.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Fields of the activity are accessed directly, which works because this receiver is in the
     * same package.
     */
    final Radio40342 activity;
}
