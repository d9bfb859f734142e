/*
 * Shows a radio playlist in a list and drives the audio playback service through start-service
 * intents and direct calls on the bound service, then mirrors its state through three broadcast
 * receivers. onCreate decides whether the playlist is built from resource arrays at once or is
 * loaded or expanded by Radio40343_PlaylistManager, whose broadcasts then install it through
 * setupListAdapter and attachPlaylistToService. onStart binds the audio and cache services and
 * registers the receivers, and onStop saves the playlist, unbinds and unregisters, so the
 * receivers only run between those two calls. Package-private fields such as seekBar,
 * currentTimeView, statusText and progressTracker are read and written directly by the receivers
 * and helper tasks. Private preferences keep the list scroll position, and a shared preferences
 * file keeps the playlist and repeat modes.
 */
package com.mivorio.dev245803.app290823;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.IOException;

/**
 * Activity that lists the radio playlist and controls its playback.
 */
public class Radio40343 extends RadioListActivity implements View.OnClickListener {

  /**
   * Passed to the playlist manager for load, expand and save, so all three refer to the same
   * stored playlist.
   */
  private static final String PLAYLIST_FILENAME = "Radio40343_playlist.json";

  /**
   * WHITE marks the color as not yet chosen: onCreate replaces it with the theme style only while
   * it is still WHITE, and the result also feeds the app title used in share text.
   */
  int themeColor = Color.WHITE;

  private View trackInfoView;
  
  /**
   * These flags gate both the context menu entries added in onCreateContextMenu and the matching
   * actions in onContextItemSelected.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationSoundEnabled = false;
  private boolean alarmSoundEnabled = false;
  private boolean shareEnabled = true;
  /**
   * True when the resource arrays describe an expandable playlist. It decides whether the playlist
   * comes from the manager, and whether onRestart reloads it and onStop saves it; it is kept
   * across recreation.
   */
  private boolean playlistExpandable;

  /**
   * Captured in onSaveInstanceState, read back in onRestoreInstanceState, and applied once in
   * onResume before being cleared.
   */
  private Parcelable savedListState;
  
  private Radio40343$AudioServiceReceiver audioServiceReceiver;
  private Radio40343$SetRingtoneReceiver ringtoneReceiver;
  private Radio40343$PlaylistManagerReceiver playlistManagerReceiver;

  CacheStore cacheStore;
  CacheSyncTask cacheSyncTask;

  /**
   * Set once bindService has been called for the audio service, so onStart and playTrack do not
   * bind a second time; onStop clears it together with serviceBound.
   */
  private boolean bindRequested;
  private ServiceConnection audioServiceConnection;
  private ServiceConnection cacheServiceConnection;
  
  private Toast toast;
  TextView currentTimeView;
  SeekBar seekBar;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private ImageView backgroundImage;

  String statusText;
  private TextView trackTitleView;

  /**
   * Pending request for the refresh spinner, made while the menu item did not exist yet;
   * onCreateOptionsMenu applies it and it is saved as StartProgressWhenActionReady.
   */
  private boolean refreshInProgress;
  /**
   * Whether the options menu keeps its refresh item; it is set only for expandable playlists.
   */
  private boolean needRefreshAction;
  private MenuItem refreshMenuItem;
  private boolean shareProviderEnabled;
  private boolean configChanging;
  boolean serviceBound;
  private PlayerType playerType;
  boolean cacheBound;
  boolean blinkVisible;

  /**
   * Added to every list position to form the playlist index used by the click and context menu
   * handlers.
   */
  private int listOffset;

  ProgressTracker progressTracker;
  /**
   * Created in the constructor, so it posts to the looper of the thread that constructs the
   * activity; track info tasks use it to run reset and error steps later.
   */
  private final Handler handler;
  Runnable timeUpdater;

  public Radio40343() {
    themeColor = Color.WHITE;
    playerType = PlayerType.STREAM;
    toast = null;
    serviceBound = false;
    bindRequested = false;
    ringtoneEnabled = false;
    notificationSoundEnabled = false;
    alarmSoundEnabled = false;
    shareEnabled = true;
    shareProviderEnabled = false;
    blinkVisible = false;
    
    handler = new Handler();
    // The connection objects and tasks built here keep a reference to this activity.
    audioServiceConnection = new RadioPlayerConnection(this);
    cacheServiceConnection = new RadioCacheConnection(this);

    // The receivers start this blinking when playback pauses and stop it when playback prepares,
    // plays or stops.
    progressTracker = new ProgressTracker(new ControlsBlinkTask(this));
    // updatePlaybackUi posts this one second later while the service is playing this list.
    timeUpdater = new ProgressUpdateTask(this);
  }

  /**
   * Build the "now playing" text from the AudioItem info
   * @param item The AudioItem to use to build the text
   * @return a string containing the "now playing" text
   */
  private String getNowPlayingText(AudioItem item) {
    // Stays empty when item is null or has neither title nor URI; callers then substitute the app
    // title.
    String nowPlayingText = "";

    if(item != null) {
      String listeningTo = getString(R.string.listening_to);
      
      // Build a string like "Listening to ..." using track info
      String title = item.getTitle();
      if((title != null) && (title.length() > 0)) {
        nowPlayingText = listeningTo + " " + title;
        
        // Also include artist, album and year if possible
        String album = item.getAlbum();
        String artist = item.getArtist();
        String year = item.getYear();
        boolean hasAlbum = ((album != null) && (album.length() > 0));
        boolean hasArtist = ((artist != null) && (artist.length() > 0));
        boolean hasYear = ((year != null) && (year.length() > 0));
        // Details go in parentheses in album, artist, year order; for example album "A", no artist
        // and year "1999" give " (A, 1999)" after the title.
        if(hasAlbum || hasArtist || hasYear) {
          nowPlayingText += " (";
          if(hasAlbum) {
            nowPlayingText += album;
            if(hasArtist) {
              nowPlayingText += ", " + artist;
            } if(hasYear) {
              nowPlayingText += ", " + year;
            }
          } else if(hasArtist) {
            nowPlayingText += artist;
            if(hasYear) {
              nowPlayingText += ", " + year;
            }
          } else if(hasYear) {
            nowPlayingText += year;
          }
          nowPlayingText += ")";
        }
        
        // A shareable URI is appended after a space, following any details.
        if(item.isUriShareable()) {
          if(nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += item.getUri();
        }
            
      } else {
        
        // If no track title, use actual non-empty URI instead
        String uri = item.getUri();
        // Without a title, the URI alone follows the listening_to text; an empty URI leaves the
        // result empty.
        if((uri != null) && (uri.length() > 0)) {
          nowPlayingText = listeningTo + " " + item.getUri();
        }
      }

    }
    
    return nowPlayingText;
  }

  /**
   * Ask the SetRingtoneService to set the selected item as the chosen type of sound.
   * @param id The playlist index of the item to set
   * @param type The number representing what type of sound to change
   */
  private void setItemAsRingtone(int id, int type) {
    // Every path ends in a toast or a service request; getTypeLabel only supplies the name of the
    // sound type for the toasts.
    String state = Environment.getExternalStorageState();
    if(!Environment.MEDIA_MOUNTED.equals(state)) {
      Toast.makeText(this,
        getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
        Toast.LENGTH_LONG).show();
    } else {
      if(playlist != null) {
        AudioItem item = null;
        // An out-of-range id leaves item null, which produces the could-not-get-item toast.
        if(playlist.isValidIndex(id)) {
          item = playlist.getItem(id);
        }

        if(item != null) {
          // Live streams are refused, since there is no fixed track to use as a sound.
          if(item.getTrackType().isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
          } else {
              
            // Verify that this is a device that supports ringtone setting
            TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
            // A device with no phone type cannot take a ringtone, but notification and alarm
            // sounds still proceed on it.
            boolean isRingtoneDevice = (tm != null) && (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
            if(isRingtoneDevice || (type != RingtoneManager.TYPE_RINGTONE)) {
              // The service receives the item, the playlist folder and the RingtoneManager type;
              // its result broadcast reaches SetRingtoneReceiver.
              Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
              setRingtoneIntent.putExtra("com.mivorio.dev245803.app290823.SetRingtoneService.AUDIO_ITEM", item);
              setRingtoneIntent.putExtra("com.mivorio.dev245803.app290823.SetRingtoneService.AUDIO_FOLDER",
                  playlist.getFolder());
              setRingtoneIntent.putExtra("com.mivorio.dev245803.app290823.SetRingtoneService.RINGTONE_TYPE", type);
              startService(setRingtoneIntent);
            } else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }

      } else {
        Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Notify the service to load the playlist. 
   * @param maxAgeMilliSecs The maximum age in milliseconds for a playlist to be loaded.
   */
  private void requestPlaylistLoad(long maxAgeMilliSecs) {
    // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
    // PlaylistManagerReceiver handles; the not-loaded case leads on to expandPlaylist.
    Intent loadPlaylistIntent = new Intent("com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.action.LOAD",
        null, this, Radio40343_PlaylistManager.class);
    loadPlaylistIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    loadPlaylistIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMilliSecs);
    startService(loadPlaylistIntent);
  }

  /**
   * Attach the playlist to the list view and restore the saved list position.
   *
   * @param listView The view that will contain the list of media items
   */
  void setupListAdapter(ListView listView) {
    if(listView != null) {
      // Create an Adapter to hold the playlist items
      if(getListAdapter() == null) {
        // The first call creates the adapter; later calls put the new playlist into the existing
        // adapter instead of replacing it.
        PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio40343);
        setListAdapter(adapter);
      } else {
        // The cast assumes that any adapter already set is a PlaylistAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        if(adapter != null)
          adapter.setPlaylist(playlist);
      }
        
      // Restores the position written by saveListPosition, with defaults of 0 and 0 meaning the
      // top of the list; the restore uses getListView, not the argument.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if(prefs != null) {
          int listIndex = prefs.getInt("listIndex", 0);
          int listTop = prefs.getInt("listTop", 0);
          ListView list = this.getListView();
          list.setSelectionFromTop(listIndex, listTop);
      }
    }
  }

  /**
   * Hand the given playlist to the audio service, keeping the service's current
   * track selected in it when both lists describe the same tracks.
   * @param newPlaylist The playlist to hand over
   */
  void attachPlaylistToService(Playlist newPlaylist) {
    if((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      // When the service has no playlist yet, the new one is handed over unchanged with its own
      // index and state.
      if(servicePlaylist != null) {
        Playlist.beginSync();
        // When the service already holds the activity's playlist object, no index transfer is
        // needed and only the playback state is copied.
        if(!servicePlaylist.isIdentical(playlist)) {
          // A playlist describing other tracks is not handed over at all, so the service keeps
          // playing its own list.
          if(!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's own index is trusted only if it points at the item the service is
          // actually playing; otherwise the playing item is looked up in the new list.
          if((index == -1) || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if(currentItem != null) {
              // The item is matched first as an item and then by URI; for example, a track at
              // index 4 in the service list that sits at 6 in the new list gives 6.
              index = newPlaylist.indexOf(currentItem);
              if(index == -1) {
                index = newPlaylist.indexOf(currentItem.getUri());
              }
            } else {
              // With nothing playing, -1 fails isValidIndex below, so the new list keeps its own
              // current index.
              index = -1;
            }
          }
          if(newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's current state so the rows show play or pause correctly.
        newPlaylist.setPlaybackState(audioService.getState());
      }
      // Reached for every non-null pair except a non-matching list, so the service always works
      // from the newest playlist object.
      audioService.setPlaylist(newPlaylist);
      audioService.refreshPlaylist();
    }
  }

  /**
   * Set the playlist mode to the given mode, and optionally display a toast popup
   * to indicate the change
   * @param mode The mode to switch to
   * @param toastMessage The string to display in the toast popup (if null, no popup is shown)
   */
  private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
    // The mode goes to both the activity's list and the service's list, so the next track chosen
    // by either one follows it.
    if(playlist != null) {
      playlist.setPlaylistMode(mode);
    }

    Playlist sessionPlaylist = null;
    if(audioService != null) {
      sessionPlaylist = audioService.getPlaylist();
    }
    if(sessionPlaylist != null) {
      sessionPlaylist.setPlaylistMode(mode);
    }
    
    // Saved in the shared AudioActivity preferences file under PLAYLIST_MODE, using the enum name
    // as its value.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app290823.AudioActivity", MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    // A null or empty message skips the toast, which lets menu-driven changes stay silent.
    if((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * Set the repeat mode to the given mode, and optionally display a toast popup
   * to indicate the change
   * @param mode The mode to switch to
   * @param toastMessage The string to display in the toast popup (if null, no popup is shown)
   */
  private void setRepeatMode(RepeatMode mode, String toastMessage) {
    // Unlike the playlist mode, the repeat mode is also set on the service itself, as well as on
    // the activity's playlist.
    if(audioService != null) {
      audioService.setRepeatMode(mode);
    }
    
    if(playlist != null) {
      playlist.setRepeatMode(mode);
    }

    // Saved under REPEAT_MODE, in the same preferences file as the playlist mode.
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app290823.AudioActivity", MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    
    if((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  private void showToast(String message) {
    if((message != null) && (message.length() > 0)) {
      // One Toast is created and reused, so repeated changes update a single toast instead of
      // making a new one each time.
      if(toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if(toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Update the controls to match the current play state
   * @param isPlaying Whether the service reports that it is playing
   */
  void updatePlayPauseButtons(boolean isPlaying) {
    // The service's playing flag counts only for this activity's list, so playback of another list
    // leaves the play button showing.
    isPlaying = isPlaying && isPlayingThisPlaylist();
    if(playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    // Exactly one of the play and pause buttons is visible at a time; the buttons are looked up
    // lazily in case they were not found earlier.
    if(playButton != null) {
      if(isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if(pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if(isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Play the item in the playlist at the given index
   * @param index The index into the playlist of the item to start playing
   */
  private void playTrack(int index) {
    if(playlist != null) {
      // The current index is set before the playlist is handed to the service, so the service
      // starts from the chosen track.
      playlist.setCurrentIndex(index);
    }

    // The adapter is asked for the item, so a missing item or a missing service means nothing is
    // played.
    AudioItem item = (AudioItem)getListAdapter().getItem(index);
    if((item != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.refreshPlaylist();
      // setAutoResume(false) comes before the play request, since an explicit choice of track
      // replaces any earlier resume.
      audioService.setAutoResume(false);
      
      // The action and target class come from the service itself, and TRACK_INDEX names the track
      // to start.
      Intent playTrackIntent = new Intent(
          audioService.getPlayAction(), null, this, audioService.getClass());
      playTrackIntent.putExtra("com.mivorio.dev245803.app290823.extra.TRACK_INDEX", index);
      startService(playTrackIntent);
      
      // Clearing the view reference makes updatePlaybackUi fetch and show the service's
      // now-playing title again.
      trackTitleView = null;
      // When not yet bound, the same intent is used for binding; otherwise the controls are
      // refreshed at once.
      if(!serviceBound) {
        bindRequested = true;
        bindService(playTrackIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Set the text to display below the play controls
   * @param text The text to set
   */
  void setCurrentTimeText(String text) {
    // The view is looked up on first use and then cached.
    if(currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if(currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Get the user-meaningful label for the give Url type as it relates to being a part of
   * the system's sound store.
   * @param type The kind of sound to get a label for
   * @return the label string
   * @throws IllegalArgumentException If the type is unknown
   */
  private String getTypeLabel(int type) {
    String typeName = "";

    // Only the three RingtoneManager types used in this activity have labels; any other value
    // throws IllegalArgumentException.
    switch(type) {
      case RingtoneManager.TYPE_RINGTONE:
        typeName = getString(R.string.ringtone);
        break;
        
      case RingtoneManager.TYPE_NOTIFICATION:
        typeName = getString(R.string.notification_sound);
        break;
        
      case RingtoneManager.TYPE_ALARM:
        typeName = getString(R.string.alarm_sound);
        break;
        
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return typeName;
  }

  /**
   * Set the title at the top of the player
   * @param title The text to show
   */
  void setTrackTitle(String title) {
    
    // Remember the status text in case this view is recreated later
    statusText = title;
    // statusText is kept even when the view is missing, so onSaveInstanceState can save it; the
    // view reference is cleared in onStop and playTrack, which forces a fresh lookup.
    if(trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if(trackTitleView != null) {
      trackTitleView.setText(title);
    }

  }

  /**
   * Launch the service to create the playlist from the resources of this
   * activity.
   * @see Radio40343_PlaylistManager
   */
  final void expandPlaylist() {

    // Ask the playlist manager to expand and save the playlist
    Intent expandPlaylistIntent = new Intent(
        "com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.action.EXPAND",
        null, this, Radio40343_PlaylistManager.class);
    // The builder is given no resources here; the manager fills the playlist from the resource ids
    // below and saves it afterwards.
    Playlist playlist = new PlaylistBuilder(this)
      .setPath("Radio40343/radio_playlist_290823_245803_40343")
      .setExpandMode(ExpandMode.AUTOMATIC)
      .setPlaylistMode(getPlaylistMode())
      .setRepeatMode(RepeatMode.OFF)
      .setClassName(getClass().getName())
      .build();
    if(playlist != null) {
      expandPlaylistIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST", playlist);
      expandPlaylistIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILES_RES_ID",
          R.array.Radio40343_track_files);
      expandPlaylistIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Radio40343_track_titles);
      expandPlaylistIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Radio40343_track_descriptions);
      expandPlaylistIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Radio40343_track_types);
      expandPlaylistIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME",
          PLAYLIST_FILENAME);
      expandPlaylistIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
          true);
      startService(expandPlaylistIntent);
      // The spinner stays until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, reaches
      // PlaylistManagerReceiver.
      showRefreshProgress();
    } else {
      
      // If the playlist could not be built, show the list as it is
      Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
      // The adapter is still set up so that the list shows whatever playlist the activity already
      // holds.
      setupListAdapter(getListView());
    }
  }

  /**
   * Get the current playlist mode, or default if it hasn't been set yet.
   * @return the playlist mode
   */
  final PlaylistMode getPlaylistMode() {
    PlaylistMode mode = null;
    if(mode == null) {
      // The activity's playlist wins, then the service's mode, and SEQUENTIAL is used when neither
      // exists.
      if(playlist != null) {
        mode = playlist.getPlaylistMode();
      } else {
        if(audioService != null) {
          mode = audioService.getPlaylistMode();
        } else {
          mode = PlaylistMode.SEQUENTIAL;
        }
      }
    }
    return mode;
  }

  /**
   * Save the current position of the list for future use.
   */
  private void saveListPosition() {
    // Saves the first visible row and its pixel offset; a row scrolled partly off the top has a
    // negative top, for example -20, which setSelectionFromTop restores.
    int index = getListView().getFirstVisiblePosition();  
    View v = getListView().getChildAt(0);  
    // An empty list has no child, so the offset falls back to 0.
    int top = (v == null) ? 0 : v.getTop();  
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putInt("listIndex", index);
        editor.putInt("listTop", top);
        if(playlist != null) {
          editor.putString("playerState", playlist.getPlaybackState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();  
      }
    }
  }

  /**
   * Compare the {@link Playlist} the {@link AudioService} is playing with the
   * one this activity shows.
   * @return <code>true</code> if the activity's playlist is the one the service plays
   */
  final boolean isPlayingThisPlaylist() {
    boolean isSameList = false;
    // False when either the service or the playlist is missing; otherwise Playlist.matches
    // decides.
    if((audioService != null) && (playlist != null)) {
      isSameList = playlist.matches(audioService.getPlaylist());
    }
    return isSameList;
  }

  /**
   * Build a sharing Intent by asking the AudioService what it's currently playing.
   * If the service is not active, the currently loaded playlist is consulted for the
   * current item.
   * @return a new Intent configured with the share text
   */
  private Intent buildShareIntent() {
    
    // Built from the running service when it is active, otherwise from the playlist's current
    // item, and from the app title as the last resort.
    String nowPlayingText = "";
    if((audioService != null) && audioService.isActive()) {
      String trackTitle = audioService.getNowPlayingText();
      // The no_track placeholder is not shared as a title.
      if((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
        nowPlayingText = getString(R.string.listening_to) + ' ' + trackTitle;
      }
        
      // A shareable URI of the playing item is appended even when there was no title text.
      AudioItem item = audioService.getCurrentItem();
      if(item != null) {
        if(item.isUriShareable()) {
          if(nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }
          nowPlayingText += item.getUri();
        }
      }
    } else {
      // An index of -1 means nothing is selected, so the text stays empty and the app title is
      // used.
      if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
      }
    }
      
    // For example, an empty text with the app title "Radio" becomes the listening_to text, a space
    // and "Radio".
    if(nowPlayingText.length() == 0) {
      String appName = ThemeHelper.getTitle(this, themeColor);
      nowPlayingText = getString(R.string.listening_to) + ' ' + appName;
    }
    
    Intent shareIntent = new Intent(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
    
    return shareIntent;
  }

  /**
   * With the menu item present the spinner is shown at once; otherwise the request is recorded in
   * refreshInProgress for onCreateOptionsMenu to apply later.
   */
  private void showRefreshProgress() {
    if(refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      refreshInProgress = false;
    } else {
      refreshInProgress = true;
    }
  }
  
  /**
   * Clears any pending request too, so a menu created afterwards does not start a spinner.
   */
  final void hideRefreshProgress() {
    if(refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    refreshInProgress = false;
  }

  /**
   * Does nothing until the service is connected and playing this activity's list.
   */
  final void updatePlaybackUi() {
    if(audioService != null) {
      if(isPlayingThisPlaylist()) {
        if(audioService.isActive()) {
          // The title is only fetched when the view reference was cleared, which onStop and
          // playTrack do on purpose.
          if((trackTitleView == null)) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          
          // A position of -1 means the service has none, which is shown as 0:00.
          int playerPosition = audioService.getPosition();
          if(playerPosition != -1) {
            setCurrentTimeText(FormatUtils.formatDuration(playerPosition));
          } else {
            setCurrentTimeText("0:00");
          }

          // If player is active, trigger a periodic update task
          if(audioService.isPlaying()) {
            // The update task is posted on the time view, so a missing view means no periodic
            // updates.
            if(currentTimeView != null) {
              currentTimeView.postDelayed(timeUpdater, 1000);
            }
          }
        } else {
          setCurrentTimeText("0:00");
        }
        // Passes the raw playing flag, which updatePlayPauseButtons checks again against this
        // list.
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Save the current playlist to persistent storage through an intent to
   * the playlist manager.
   */
  final void savePlaylist() {
    
    // Send a message to the Playlist Manager to do this in the background
    Intent savePlaylistIntent = new Intent("com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.action.SAVE",
        null, this, Radio40343_PlaylistManager.class);
    // The current playlist field is sent as it is; the PLAYLIST_SAVED reply is ignored by the
    // receiver.
    savePlaylistIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    savePlaylistIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST", playlist);
    startService(savePlaylistIntent);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    AnalyticsHelper.onBackPressed(this);
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if(v != null) {
      switch(v.getId()) {
      case R.id.play:
        // resumePlayback is called with this activity and handles all play-button presses.
        resumePlayback(this);
        break;
        
      case R.id.pause:
        if(audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
        
      case R.id.stop:
        if(audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
        
      case R.id.prev:
        // When the service plays this list it is asked to step back; otherwise only the activity's
        // playlist cursor moves and the rows are redrawn.
        if(isPlayingThisPlaylist()) {
          Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(previousIntent);
        } else {
          if(playlist != null) {
            playlist.previous();
            BaseAdapter adapter = (BaseAdapter)getListAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;

      case R.id.next:
        if(isPlayingThisPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if(playlist != null) {
            playlist.next(AdvanceMode.MANUAL);
            BaseAdapter adapter = (BaseAdapter)getListAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
        break;
        
      case R.id.indicator_shuffle_box:
        // The mode toggles between SHUFFLE and SEQUENTIAL; any mode other than SEQUENTIAL turns
        // shuffle off.
        if(getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
          setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
        } else {
          setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
        }
        break;

      case R.id.indicator_repeat_box:
        // Without a playlist the mode is treated as OFF, so the first tap asks for ONE_TRACK.
        RepeatMode repeatMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
        // The repeat mode cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        switch(repeatMode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
          break;
        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
          break;
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, "Repeat is off.");
          break;
        }
        break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    boolean isContextSelected;

    // onCreateContextMenu stores the list position as the item id and the action as the group id,
    // so the id is turned back into a playlist index here.
    int index = item.getItemId();
    // An id of -1 is not a list position and goes to the superclass.
    if(index != -1) {
      switch(item.getGroupId()) {
      case CONTEXT_MENU_SET_RINGTONE:
        if(ringtoneEnabled) {
          setItemAsRingtone(index + listOffset, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
        if(notificationSoundEnabled) {
          setItemAsRingtone(index + listOffset, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case CONTEXT_MENU_SET_ALARM_SOUND:
        if(alarmSoundEnabled) {
          setItemAsRingtone(index + listOffset, RingtoneManager.TYPE_ALARM);
        }
        break;

      case CONTEXT_MENU_SHARE_TRACK:
        if(shareEnabled) {
          Intent shareIntent = null;
          if(playlist != null) {
            // A share built from a menu item describes that item, not what is playing, and falls
            // back to the app title when it has no text.
            AudioItem audioItem = playlist.getItem(index + listOffset);
            if(audioItem != null) {
              String nowPlayingText = getNowPlayingText(audioItem);
              if(nowPlayingText.length() == 0) {
                String appName = ThemeHelper.getTitle(this, themeColor);
                nowPlayingText = getString(R.string.listening_to) + ' ' + appName;
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
          }
          if(shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      case CONTEXT_MENU_PLAY_TRACK:
        playTrack(index + listOffset);
        break;

      case CONTEXT_MENU_GET_TRACK_INFO:
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(index + listOffset);
          if(audioItem != null) {
            audioItem.getTrackType().isLiveStream();
            // The item is stored before showDialog, because onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO reads it to start the loading task.
            trackInfoItem = audioItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;

      case CONTEXT_MENU_STREAM_TO_CACHE:
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(index + listOffset);
          // Only downloadable items that are not live streams can be cached; stream-to-cache and
          // download differ only in the autoplay flag.
          if((audioItem != null) && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
            if(audioCacheService != null) {
              audioCacheService.download(audioItem.getUri(), false, true);
            } else {
              // When the cache service is not bound, the same request is sent as a start-service
              // intent with the URI and autoplay extras.
              Intent downloadIntent =
                  new Intent("com.mivorio.dev245803.app290823.AudioCache.action.DOWNLOAD",
                      null, this, AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev245803.app290823.extra.FROM_URI", audioItem.getUri());
              downloadIntent.putExtra("com.mivorio.dev245803.app290823.extra.AUTOPLAY", true);
              startService(downloadIntent);
            }
          }
        }
        break;

      case CONTEXT_MENU_DOWNLOAD_TO_CACHE:
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(index + listOffset);
          if((audioItem != null) && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
            if(audioCacheService != null) {
              audioCacheService.download(audioItem.getUri(), false, false);
            } else {
              Intent downloadIntent =
                  new Intent("com.mivorio.dev245803.app290823.AudioCache.action.DOWNLOAD",
                      null, this, AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev245803.app290823.extra.FROM_URI", audioItem.getUri());
              downloadIntent.putExtra("com.mivorio.dev245803.app290823.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;

      case CONTEXT_MENU_DELETE_FROM_CACHE:
        // Cancelling a download only happens while the cache service is bound; otherwise the
        // choice is ignored.
        if((playlist != null) && (audioCacheService != null)) {
          AudioItem audioItem = playlist.getItem(index + listOffset);
          if(audioItem != null) {
            audioCacheService.cancelDownload(audioItem.getUri());
          }
        }
        break;

      case CONTEXT_MENU_PLAY_SELECTION:
        playTrack(index + listOffset);
        break;

      case CONTEXT_MENU_PAUSE:
        if(audioService != null) {
          // Pause and stop act only when the chosen row is the current track of a list the service
          // plays; other rows are ignored.
          boolean isPlayingThisList = false;
          if(playlist != null) {
            Playlist sessionPlaylist = audioService.getPlaylist();
            if(playlist.matches(sessionPlaylist)) {
              if(playlist.isCurrentIndex(index + listOffset)) {
                isPlayingThisList = true;
              }
            }
          }
          if(isPlayingThisList) {
            audioService.refreshPlaylist();
            audioService.setAutoResume(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
        }
        break;

      case CONTEXT_MENU_STOP:
        if(audioService != null) {
          boolean isPlayingThisList = false;
          if(playlist != null) {
            Playlist sessionPlaylist = audioService.getPlaylist();
            if(playlist.matches(sessionPlaylist)) {
              if(playlist.isCurrentIndex(index + listOffset)) {
                isPlayingThisList = true;
              }
            }
          }
          if(isPlayingThisList) {
            audioService.refreshPlaylist();
            audioService.setAutoResume(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
        }
        break;

      case CONTEXT_MENU_CLEAR_CACHED_TRACK:
        if((audioService != null) && (playlist != null)) {
          boolean listChanged = false;
          // Clearing the current track first resets the player and disables auto-resume, then
          // zeroes the cached progress.
          if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index + listOffset)) {
            // Release the track before its cached copy goes away
            audioService.refreshPlaylist();
            audioService.setAutoResume(false);
            audioService.resetPlayer();
            if(audioCacheService != null) {
              audioCacheService.setProgress(playlist.getTrackAt(index + listOffset), 0);
            }
            listChanged = true;
          } else if(audioCacheService != null) {
            audioCacheService.setProgress(playlist.getTrackAt(index + listOffset), 0);
            listChanged = true;
          }
          if(listChanged) {
            BaseAdapter adapter = (BaseAdapter)getListAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case CONTEXT_MENU_DELETE_CACHED_FILE:
        if(playlist != null) {
          AudioItem audioItem = playlist.getItem(index + listOffset);
          if(audioItem != null) {
            if(audioCacheService != null) {
              audioCacheService.deleteCached(audioItem.getUri());
            } else {
              Intent deleteIntent =
                  new Intent("com.mivorio.dev245803.app290823.AudioCache.action.DELETE",
                      null, this, AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev245803.app290823.extra.FROM_URI", audioItem.getUri());
              startService(deleteIntent);
            }
          }
        }
        break;

      default:
        // Unknown groups return the superclass result directly, without being marked as handled.
        return super.onContextItemSelected(item);
      }
      isContextSelected = true;
    } else {
      isContextSelected = super.onContextItemSelected(item);
    }

    return isContextSelected;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // The controls come from a ViewStub, so the button lookups below only succeed after it has
    // been inflated.
    setContentView(R.layout.audio_list);

    // Setup the button bar with specific transport functions
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if(stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // NO_ID keeps the inflated layout's own ids, which the play, pause and stop lookups depend
      // on.
      stub.setInflatedId(View.NO_ID);
      View controlsView = stub.inflate();
      // If inflation yields no view, the stub is hidden.
      if(controlsView == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if(playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if(playButton != null) {
      playButton.setOnClickListener(this);
    }

    if(pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if(pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if(stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if(stopButton != null) {
      stopButton.setOnClickListener(this);
    }
    
    // The theme style is read only while themeColor still holds its initial WHITE.
    if(themeColor == Color.WHITE) {
      themeColor = ThemeHelper.getThemeStyle(this);
    }
    ActionBar actionBar = getSupportActionBar();
    if(actionBar != null) {
      ThemeHelper.setHomeAsUp(actionBar, false);
      ThemeHelper.applyStyle(actionBar, themeColor);
    }

    /*
     * Get a reference to the list view and register it
     * for context menu popups.
     */
    ListView listView = getListView();
    // Long presses on rows open the menu built in onCreateContextMenu.
    registerForContextMenu(listView);

    // Set the background
    backgroundImage = (ImageView)findViewById(R.id.background_image);
    if(backgroundImage != null) {
      backgroundImage.setImageResource(R.drawable.radio40343_background_image);
    }
    View frosting = findViewById(R.id.background_frosting);
    if(frosting != null) {
      frosting.setBackgroundColor(0x7f333333);
    }

    boolean trackInfoRequested = false;

    // Restores track info, the status title and the refresh flags, so a recreated activity shows
    // the same dialog state, title and spinner.
    if(savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // Track info counts as requested when an item was being fetched or the dialog was open.
      trackInfoRequested = (trackInfoItem != null) || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if(statusText != null) {
        setTrackTitle(statusText);
      }
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // When the manager is not already loading, a new load or an immediate build starts here;
    // otherwise the running load's broadcast will install the playlist.
    if(!Radio40343_PlaylistManager.isLoading(this)) {

      playlistExpandable = Playlist.isExpandable(this,
        R.array.Radio40343_track_types,
        R.array.Radio40343_track_files);

      // An expandable playlist is loaded by the playlist manager, otherwise
      // it is built here and shown right away
      if(playlistExpandable) {
        // Expandable playlists get a refresh item in the menu.
        needRefreshAction = true;

        // Accept a saved playlist up to one day old, unless track info is
        // being shown or fetched.
        long maxAge = (!showingTrackInfo && !trackInfoRequested) ? Radio40343_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0;
        requestPlaylistLoad(maxAge);

      } else {
        // Non-expandable playlists are built directly from the resource arrays and shown at once,
        // without the manager.
        playlist = new PlaylistBuilder(this)
          .setPath("Radio40343/radio_playlist_290823_245803_40343")
          .setResources(this,
            R.array.Radio40343_track_files,
            R.array.Radio40343_track_titles,
            R.array.Radio40343_track_descriptions,
            R.array.Radio40343_track_types)
          .setExpandMode(ExpandMode.AUTOMATIC)
          .setPlaylistMode(getPlaylistMode())
          .setRepeatMode(RepeatMode.OFF)
          .setClassName(getClass().getName())
          .build();
        setupListAdapter(listView);
      }
    } else {
      // On recreation the saved flags are already restored, so they are recomputed only on a fresh
      // start.
      if(savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio40343_track_types,
          R.array.Radio40343_track_files);
        needRefreshAction = playlistExpandable;
      }
      
      // A running expansion gets its spinner back, stored as pending if the menu does not exist
      // yet.
      if(Radio40343_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // Volume keys to act like a music player instead of the ringer
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AnalyticsHelper.onCreate(this);
    
    AppInitializer.init(this);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    // The menu info is assumed to be adapter menu info, which holds for rows of the registered
    // list view.
    int pos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
    // Each menu item carries pos rather than index, so onContextItemSelected adds listOffset back.
    int index = pos + listOffset;
    if(playlist != null) {
      if(playlist.isValidIndex(index)) {
        AudioItem item = playlist.getItem(index);
        if(item != null) {
          menu.setHeaderTitle(item.getTitle());
          // The track info entry is offered only when the row has an item.
          menu.add(CONTEXT_MENU_GET_TRACK_INFO, pos, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The sound and share entries depend only on the feature flags, not on the type of track.
        if(ringtoneEnabled) {
          menu.add(CONTEXT_MENU_SET_RINGTONE, pos, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if(notificationSoundEnabled) {
          menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, pos, Menu.NONE,
              R.string.audio_context_menu_notification_sound);
        }
        if(alarmSoundEnabled) {
          menu.add(CONTEXT_MENU_SET_ALARM_SOUND, pos, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if(shareEnabled) {
          menu.add(CONTEXT_MENU_SHARE_TRACK, pos, Menu.NONE, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch(id) {
    case DIALOG_PROGRESS:
      dialog = DialogFactory.create(this);
      break;

    case DIALOG_TRACK_INFO:
      LayoutInflater factory = LayoutInflater.from(this);
      // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
      // scroll position.
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      dialog = builder.setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(R.string.ok, new DialogOkListener(this))
          .setOnCancelListener(new DialogCancelListener(this))
          .create();
      break;
      
    case DIALOG_GETTING_TRACK_INFO:
      ProgressDialog trackInfoProgress = new ProgressDialog(this);
      trackInfoProgress.setMessage(getString(R.string.getting_track_info));
      trackInfoProgress.setIndeterminate(true);
      trackInfoProgress.setOnCancelListener(new DialogCancelTaskListener(this));
      dialog = trackInfoProgress;
      break;
      
    default:
      dialog = super.onCreateDialog(id);
      break;
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // shareProviderEnabled starts false, so the share item is normally removed; when enabled, the
    // share intent is built once, when the menu is created.
    if(shareProviderEnabled) {
      // Find the MenuItem that we know has the ShareActionProvider
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null) {
        // Get the provider and set its history file and share intent.
        ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
        shareActionProvider.setShareHistoryFileName("share_history.xml");
        Intent shareIntent = buildShareIntent();
        shareActionProvider.setShareIntent(shareIntent);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The default menu is inflated after the radio menu, so the refresh item can be found in it.
    inflater.inflate(R.menu.default_options_menu, menu);
    if(needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed is shown now that the item exists.
      if(refreshInProgress) {
        showRefreshProgress();
      }
    } else {
      // The item reference is dropped, so showRefreshProgress records a pending request instead of
      // touching a removed item.
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    AnalyticsHelper.onDestroy(this);
    
    super.onDestroy();
    
    // If this activity displayed a track info dialog, make sure any background
    // task bailed.
    if(trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    // This is going away, so let some of these go, too.
    trackInfoItem = null;
    // The service reference is dropped, so nothing holds on to the service after this point.
    this.audioService = null;

    // Free background image
    if(backgroundImage != null) {
      // The image and background drawables are released, so the large background bitmap is not
      // kept alive by the view.
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  protected void onListItemClick(ListView list, View view, int position, long id) {
    int index = position + listOffset;
    // A negative index is skipped, while the superclass still sees the click.
    if(index >= 0) {
      playTrack(index);
    }
    super.onListItemClick(list, view, position, id);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isOptionSelected = false;
    switch(item.getItemId()) {

    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
      isOptionSelected = true;
      break;

    case R.id.stop:
      if(audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      isOptionSelected = true;
      break;

    case R.id.refresh:
      // The scroll position is saved first so that setupListAdapter returns the refreshed list to
      // the same place.
      saveListPosition();
      expandPlaylist();
      isOptionSelected = true;
      break;

    case R.id.share:
    {
      Intent shareIntent = buildShareIntent();
      startActivity(shareIntent);
      isOptionSelected = true;
      break;
    }

    // The shuffle items leave isOptionSelected false, so ThemeHelper and then the superclass still
    // receive them.
    case R.id.shuffle_mode_on:
      setPlaylistMode(PlaylistMode.SHUFFLE, null);
      break;

    case R.id.shuffle_mode_off:
      setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
      break;

    // The repeat items count as handled only when a playlist exists.
    case R.id.repeat_mode_off:
      if(playlist != null) {
        setRepeatMode(RepeatMode.OFF, null);
        isOptionSelected = true;
      }
      break;

    case R.id.repeat_mode_single:
      if(playlist != null) {
        setRepeatMode(RepeatMode.ONE_TRACK, null);
        isOptionSelected = true;
      }
      break;

    case R.id.repeat_mode_all:
      if(playlist != null) {
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
        isOptionSelected = true;
      }
      break;
    }

    // ThemeHelper is consulted only when no case above handled the item.
    isOptionSelected = isOptionSelected || ThemeHelper.handleOptionsItem(this, item);
    
    // Unhandled items go to the superclass.
    return !isOptionSelected ? super.onOptionsItemSelected(item) : isOptionSelected;
  }

  @Override
  protected void onPause() {
    AnalyticsHelper.pauseSession();
    AnalyticsHelper.onPause(this);
    super.onPause();
    
    // Saving on every pause means a later setupListAdapter can restore the scroll position.
    saveListPosition();
    // Cleared on every pause; onRetainNonConfigurationInstance sets it to true.
    configChanging = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    
    if(id == DIALOG_TRACK_INFO) {
      // The fields are filled only while the dialog is marked as showing and its view exists.
      if(showingTrackInfo && (trackInfoView != null)) {

        TextView title_text = (TextView)trackInfoView.findViewById(R.id.title_text);
        if(title_text != null) {
          if((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
            title_text.setText(trackInfoTitle);
          } else {
            title_text.setText(getString(R.string.no_title));
          }
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        TextView artist_text = (TextView)trackInfoView.findViewById(R.id.artist_text);
        // Each optional field shows its heading, divider line and text only when non-empty, and
        // hides all three otherwise; the title instead falls back to the no_title string.
        if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if(artist_text != null) {
            artist_text.setText(trackInfoArtist);
            artist_text.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }
          if(line != null) {
            line.setVisibility(View.GONE);
          }
          if(artist_text != null) {
            artist_text.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        TextView album_text = (TextView)trackInfoView.findViewById(R.id.album_text);
        if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if(album_text != null) {
            album_text.setText(trackInfoAlbum);
            album_text.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }
          if(line != null) {
            line.setVisibility(View.GONE);
          }
          if(album_text != null) {
            album_text.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        TextView year_text = (TextView)trackInfoView.findViewById(R.id.year_text);
        if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if(year_text != null) {
            year_text.setText(trackInfoYear);
            year_text.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }
          if(line != null) {
            line.setVisibility(View.GONE);
          }
          if(year_text != null) {
            year_text.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcast_text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if(shoutcast_text != null) {
            shoutcast_text.setText(trackInfoShoutcast);
            shoutcast_text.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }
          if(line != null) {
            line.setVisibility(View.GONE);
          }
          if(shoutcast_text != null) {
            shoutcast_text.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        TextView description_text = (TextView)trackInfoView.findViewById(R.id.description_text);
        if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }
          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }
          if(description_text != null) {
            description_text.setText(trackInfoDescription);
            description_text.setVisibility(View.VISIBLE);

            // Restore the scroll position once the view has been laid out
            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
              scrollView.post(new ScrollToPositionTask(this, scrollView));
            }
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }
          if(line != null) {
            line.setVisibility(View.GONE);
          }
          if(description_text != null) {
            description_text.setVisibility(View.GONE);
          }
        }

      }
    } else if(id == DIALOG_GETTING_TRACK_INFO) {
      AudioItem item = trackInfoItem;
      if(item != null) {
        // Live streams are queried by URI through RingtoneLoadTask, and the task is stored in
        // trackInfoTask so onDestroy can cancel it.
        if(item.getTrackType().isLiveStream()) {
          
          // Query the stream for its info in the background
          StreamInfoUpdater streamReceiver = new StreamInfoUpdater(this, item);
          RingtoneLoadTask streamTask = new RingtoneLoadTask(streamReceiver);
          trackInfoTask = streamTask;
          
          streamTask.execute(new String[] { item.getUri() });

        } else {
          
          TrackInfoUpdater trackReceiver = new TrackInfoUpdater(this, item);
          
          // Asset files are opened through the asset manager, and other URIs go to UriLoadTask.
          if(item.isAsset()) {
            AssetFileLoadTask assetTask = new AssetFileLoadTask(trackReceiver);
            trackInfoTask = assetTask;
            try {
              String filename = item.getUri();
              String folder = playlist.getFolder();
              // For example, folder "music" and file "a.mp3" give "music/a.mp3", while a null or
              // empty folder uses the file name alone.
              String filePath = ((folder == null) || "".equals(folder)) ? filename : folder + "/" + filename;
              assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
            } catch(IOException e) {
              // On failure the task and item are cleared, and the reset is posted so that it runs
              // after onPrepareDialog returns.
              e.printStackTrace();
              trackInfoTask = null;
              trackInfoItem = null;
              if(handler != null) {
                handler.post(new PlaybackResetTask(this, item));
              }
            }
          } else {
            UriLoadTask uriTask = new UriLoadTask(trackReceiver);
            trackInfoTask = uriTask;
            uriTask.execute(new String[] { item.getUri() });
          }
          
        }
      } else {
        // With no item to look up, the error task is posted to run after this method returns.
        if(handler != null) {
          handler.post(new TrackInfoErrorTask(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    
    // Only expandable playlists are refreshed: EXPANDED expands again, SAVED reloads with the
    // default age, and any other status does nothing.
    if(playlistExpandable) {
      AnalyticsHelper.restartSession();
      
      // Expand or reload the playlist depending on the playlist manager's status.
      PlaylistStatus status = Radio40343_PlaylistManager.readStatus(this);
      if(status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if(status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(Radio40343_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
      }
    }
    
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Kept until onResume, which runs after the list has its adapter.
    savedListState = savedInstanceState.getParcelable("listState");
  }

  @Override
  protected void onResume() {
    super.onResume();
    
    // Applied once and then cleared, so a later resume does not jump back to an old position.
    if(savedListState != null) {
      getListView().onRestoreInstanceState(savedListState);
      savedListState = null;
    }
    AnalyticsHelper.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    // Marks the configuration change; onPause sets it back to false.
    configChanging = true;
    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stored in the field as well as the bundle.
    savedListState = getListView().onSaveInstanceState();
    outState.putParcelable("listState", savedListState);
    // The item is saved only while a fetch is pending, and onCreate uses it to choose the load
    // age.
    if(trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise the last
    // stored value is saved.
    if(showingTrackInfo && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    // The pending spinner request, the refresh item flag and the playlist type are saved so
    // onCreate can restore them.
    outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    
    AnalyticsHelper.onStart(this);

    ActionBar actionBar = getSupportActionBar();
    ThemeHelper.updateStyle(actionBar, themeColor);

    // Determine the desired player type
    playerType = PodcastPreferences.getPlayerType(this);

    /*
     * Bind to the audio service unless a binding already exists or has
     * been requested.
     */
    if(!serviceBound && !bindRequested) {
      // bindRequested is set before binding, so a second onStart before the connection completes
      // does not bind again.
      bindRequested = true;
      Intent startIntent = new Intent(
          "com.mivorio.dev245803.app290823.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev245803.app290823.extra.PLAYER_TYPE", 3);
      bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound on every start while cacheBound is false.
    if(!cacheBound) {
      bindService(new Intent("com.mivorio.dev245803.app290823.AudioCache.action.START", null, this,
          AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    /*
     * Build an intent filter for the messages we want to receive
     * from the AudioService.
     */
    if(audioServiceReceiver == null) {
      // Each receiver is created and registered only when its field is null, and onStop clears the
      // fields after unregistering.
      IntentFilter intentFilter =
        new IntentFilter("com.mivorio.dev245803.app290823.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev245803.app290823.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev245803.app290823.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev245803.app290823.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev245803.app290823.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

      // Listen for various messages from the AudioService
      audioServiceReceiver = new Radio40343$AudioServiceReceiver(this);
      if(audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    
    /*
     * Listen for messages about the outcome of setting a ringtone.
     */
    if(ringtoneReceiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("com.mivorio.dev245803.app290823.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev245803.app290823.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      
      ringtoneReceiver = new Radio40343$SetRingtoneReceiver(this);
      if(ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    /*
     * Build an intent filter for the messages we want to receive
     * from Radio40343_PlaylistManager.
     */
    if(playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction(
          "com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction(
          "com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
  
      // Listen for various messages from the playlist manager
      playlistManagerReceiver = new Radio40343$PlaylistManagerReceiver(this);
      if(playlistManagerReceiver != null) {
        registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    // Brings the controls up to date when the service is already connected; while it is not, this
    // does nothing.
    updatePlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is saved unless the manager is already saving it.
    if(playlistExpandable && !Radio40343_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    
    // A cache sync still running is cancelled, since the activity is leaving the screen.
    if(cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    // Unbind from the service and unregister the receivers
    if(serviceBound) {
      // Unbinds only after a completed binding; bindRequested is reset with it so the next onStart
      // binds again.
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if(cacheBound) {
      unbindService(cacheServiceConnection);
      cacheBound = false;
    }
    if(audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if(ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if(playlistManagerReceiver != null) {
      unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // The cached views are dropped and looked up again later; a null trackTitleView also makes
    // updatePlaybackUi refresh the title.
    trackTitleView = null;
    seekBar = null;

    // The spinner and any pending request are cleared, so a restart does not show a stale spinner.
    hideRefreshProgress();
    
    AnalyticsHelper.stopSession();
  }

  @Override
  protected void onUserLeaveHint() {
  }
  
}
