/*
 * A radio playlist screen: it lists tracks, drives a bound audio service with play, pause, stop,
 * previous and next intents, and offers per-track context actions for sounds, sharing, track info
 * and the audio cache. The playlist is either built synchronously from resource arrays or, when
 * expandable, loaded, expanded and saved by the playlist manager service, whose replies come back
 * through the playlist receiver. onStart binds the audio and cache services and registers three
 * receivers; onStop saves, unbinds and unregisters them, so every service-dependent path must
 * tolerate a null audioService. Package-visible fields such as seekBar, statusText,
 * timeCurrentView and progressTracker are shared with the receiver classes, which update the
 * screen through setTrackTitle, setTimeText and updatePlayPauseButtons.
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
 * audioService, audioCacheService, playlist, the track-info fields and the CONTEXT_MENU and DIALOG
 * constants are not declared in this class and come from RadioListActivity or its ancestors; the
 * OnClickListener role receives the transport button taps.
 */
public class Radio40344 extends RadioListActivity implements View.OnClickListener {

    /**
     * Holds the last text passed to setTrackTitle; it is saved in instance state, and the
     * receivers compare it with the no_track string before blanking the title.
     */
    String statusText;
    /**
     * White serves as an unresolved marker: onCreate replaces it with ThemeHelper's theme style
     * only while it still equals Color.WHITE.
     */
    int themeColor = Color.WHITE;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Looked up lazily with findViewById, so a null field means not looked up yet rather than
     * absent from the layout.
     */
    private ImageButton playButton, pauseButton, stopButton;
    private Radio40344$AudioServiceReceiver audioServiceReceiver;
    private Radio40344$SetRingtoneReceiver setRingtoneReceiver;
    private Radio40344$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created on first use and then reused, so rapid mode toggles change the text of one toast
     * instead of queueing several.
     */
    private Toast statusToast = null;
    /**
     * Cleared together with serviceRequested in onStop; onStart and playTrack call bindService
     * only while it is false.
     */
    boolean serviceBound = false;
    /**
     * Set as soon as a bind is requested, so a later onStart does not repeat bindService while
     * serviceBound is still false; onStop resets it.
     */
    private boolean serviceRequested = false;
    /**
     * These flags decide both which entries onCreateContextMenu adds and whether
     * onContextItemSelected acts on a selection.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareProviderEnabled = false;
    private TextView trackTitleView;
    /**
     * Nulled in onStop; the audio receiver looks it up again only on a Stopped broadcast and
     * otherwise skips a missing seek bar.
     */
    SeekBar seekBar;
    private View trackInfoView;
    TextView timeCurrentView;
    /**
     * Carries the list's saved scroll state from onRestoreInstanceState to onResume, where it is
     * applied once and then cleared.
     */
    private Parcelable listState;
    boolean blinkVisible = false;
    /**
     * Null until onCreateOptionsMenu finds the refresh item; showRefreshProgress and
     * hideRefreshProgress change its action view only when it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a spinner has been requested but no menu item existed to show it;
     * onCreateOptionsMenu replays the request, and the flag survives recreation as
     * StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Set when the playlist is expandable; while false, onCreateOptionsMenu removes the refresh
     * item from the menu.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private boolean configurationChanging;
    /**
     * Added to list row positions to turn them into playlist indexes in the click, context-menu
     * and selection handlers.
     */
    private int listOffset;
    CacheSyncTask cacheSyncTask;
    CacheStore cacheStore;
    /**
     * Field initializers run while the activity is constructed on the main thread, so runnables
     * posted here run later on that thread; the track-info error paths use this to act after
     * onPrepareDialog returns.
     */
    private final Handler mainHandler = new Handler();
    private ServiceConnection audioServiceConnection = new Radio40344PlayerConnection(this);
    private ImageView backgroundImage;
    /**
     * Starts and stops the blinking of the time display that marks the paused state; the receivers
     * drive it through this package-visible field.
     */
    ProgressTracker progressTracker = new ProgressTracker(new Radio40344ControlsBlinkTask(this));
    /**
     * Posted every second while the player is playing.
     */
    Runnable positionUpdater = new Radio40344ProgressUpdateTask(this);

    private ServiceConnection audioCacheConnection = new Radio40344CacheConnection(this);
    /**
     * Cleared in onStop after unbinding; onStart binds the cache service whenever it is false.
     */
    boolean cacheBound;

    /**
     * Build the "now playing" announcement text for the specified audio item.
     *
     * @param item An audio item.
     * @return Announcement text.
     */
    private String buildNowPlayingText(AudioItem item) {
        // The text starts empty and stays empty for a null item or for one with neither title nor
        // URI, and callers then fall back to the app name. Example: title "Song", artist "A", no
        // album, year "1999" gives the listening_to text, then " Song (A, 1999)". When the item's
        // URI is shareable, a space and the URI follow.
        String text = "";
        if (item != null) {
            String listening = getString(R.string.listening_to);
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                text = listening + " " + title;
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one detail exists; the present details are
                // joined by ", " in the fixed order artist, album, year, so an album alone gives
                // "(Album)".
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text = text + album;
                            if (hasYear) {
                                text = text + ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text = text + year;
                            }
                        }
                    }
                    text = text + ")";
                }
                // text always holds at least the title at this point, so the space separator is
                // always added before a shareable URI.
                if (item.isUriShareable()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.getUri();
                }
            } else {
                // Without a title the URI itself is announced, with no isUriShareable check,
                // unlike the titled case.
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    text = listening + " " + item.getUri();
                }
            }
        }

        return text;
    }

    /**
     * Configure the specified track as a sound (ringtone, notification, or alarm).
     *
     * @param position Track position.
     * @param type     Type. (RingtoneManager.TYPE_RINGTONE or TYPE_NOTIFICATION or TYPE_ALARM)
     */
    private void setAsSound(int position, int type) {
        // Each refusal ends in a long toast and starts no service: storage not mounted, no
        // playlist, a position outside the playlist, or a live stream.
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        if (mounted) {
            // Take certain actions only if there is an attached playlist.
            if (playlist != null) {
                // Extract item.
                AudioItem item = null;
                // An invalid position leaves item null, which leads to the
                // could-not-get-selected-item error.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Don't try to set live streams.
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone; only a reported
                        // PHONE_TYPE_NONE marks the device as lacking telephony. Even then only
                        // ringtones are refused, while notification and alarm sounds proceed.
                        boolean mobile = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                        if (!mobile && type == RingtoneManager.TYPE_RINGTONE) {
                            // This is a Wi-Fi-only device.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // Set specified item as a sound.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app290823.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev245803.app290823.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.mivorio.dev245803.app290823.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws IllegalArgumentException for any type other than ringtone,
            // notification or alarm, even on this unmounted path.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Load the playlist file in the background.
     *
     * @param freshMilliseconds Maximum age (in millisecs) of a playlist to accept as fresh.
     */
    private void loadPlaylist(long freshMilliseconds) {
        // The manager is asked to read Radio40344_playlist.json in the background, with
        // freshMilliseconds as the maximum age. The playlist receiver adopts the playlist on
        // PLAYLIST_LOADED and starts an expansion on PLAYLIST_NOT_LOADED.
        Intent loadIntent = new Intent("com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.action.LOAD", null, this, Radio40344_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME", "Radio40344_playlist.json");
        loadIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.MAX_AGE_MILLISECS", freshMilliseconds);
        startService(loadIntent);
    }

    /**
     * Update the specified list view and adapter. Does nothing if no list view is supplied.
     *
     * @param list A list view. May be null.
     */
    void updateList(ListView list) {
        // A null list view skips everything, including adapter creation. The first call creates a
        // PlaylistAdapter over the current playlist; later calls only swap the playlist into the
        // existing adapter.
        if (list != null) {
            // Refresh the list.
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio40344);
                setListAdapter(adapter);
            } else {
                // Use existing adapter. Update contents.
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore top visible row.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // listIndex and listTop come from savePlaybackState and are kept in the activity's own
            // preferences, separate from the shared AudioActivity file that holds the modes; both
            // default to 0, the top of the list.
            if (prefs != null) {
                int firstVisiblePos = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                // The position is applied to getListView(), not to the list argument; every caller
                // in this class passes that same list view.
                ListView listView = getListView();
                listView.setSelectionFromTop(firstVisiblePos, top);
            }
        }
    }

    /**
     * Hand the specified playlist to the audio service, carrying over the service's current
     * track and playback state.
     *
     * @param newPlaylist Playlist to attach.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist
        // the new one is attached directly; otherwise the service's current track and playback
        // state are carried over first.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginSync();
                // playlist here is the activity field, not the parameter; the receivers assign the
                // new playlist to that field before calling, so there both are the same object,
                // and the track lookup runs only when the service's playlist is a different
                // object.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service playlist that matches neither object is left alone: the method
                    // returns without attaching or refreshing anything.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Look for the service's current item in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept while it still points at the item the service
                    // reports as current. Otherwise that item is searched in the new playlist,
                    // first as an item and then by its URI. Example: index 2 holds another track,
                    // indexOf(item) gives -1 and indexOf(uri) gives 5, so 5 becomes current. With
                    // no current item the result is -1.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Fall back on the item's URI.
                                index = newPlaylist.indexOf(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // Only a valid index is applied, so -1 leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whether the playlists were identical or
                // merely matching, so the list reflects the service's state.
                newPlaylist.setPlaybackState(audioService.getState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.refreshPlaylist();
        }
    }

    /**
     * Set playlist mode.
     *
     * @param mode    Playlist mode.
     * @param message Message to pop up as a toast. Null or "" will suppress.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        // First update the current playlist if there is one.
        if (playlist != null) {
            // The local playlist and the service's playlist may be different objects, so both are
            // set. The mode is also stored by its enum name under PLAYLIST_MODE in the shared
            // AudioActivity preferences, and commit writes it synchronously.
            playlist.setPlaylistMode(mode);
        }
        // Update the service's playlist too.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
        }
        // Persist.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app290823.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Pop up a toast.
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * Set repeat mode.
     *
     * @param mode    Repeat mode.
     * @param message Message to pop up as a toast. Null or "" will suppress.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        // Set repeat mode via audio service.
        if (audioService != null) {
            // Unlike the playlist mode, repeat mode reaches the service through its own
            // setRepeatMode rather than through its playlist object.
            audioService.setRepeatMode(mode);
        }
        // Set repeat mode via local playlist.
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        // Persist.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app290823.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Pop up a toast.
        if (message != null && message.length() > 0) {
            showStatusToast(message);
        }
    }

    /**
     * Pop up a toast with the specified message. Reuse existing window when possible.
     *
     * @param message Message text.
     */
    private void showStatusToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with an empty text and reused, so each new message
            // replaces the text of that same toast.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Update the state of the play and pause buttons.
     *
     * @param isPlaying Whether the audio service is presently playing.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only when isPlaylistActive holds, so a service playing another
        // playlist still shows the play button here. When both buttons exist, exactly one of them
        // is visible.
        boolean playing = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set the specified track as the current track and play the playlist starting from that
     * position.
     *
     * @param position Playlist position to be played.
     */
    private void playTrack(int position) {
        // The current index is set locally before the playlist is handed to the service. The list
        // adapter must already be set, or the getItem call below fails. Without a service the
        // index still changes, but nothing is played.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = (AudioItem)getListAdapter().getItem(position);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                // Play the selected track.
                audioService.setAutoResume(false);
                // The same intent starts the service with TRACK_INDEX and, when not yet bound,
                // also binds to it; auto-resume is switched off before either happens.
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev245803.app290823.extra.TRACK_INDEX", position);
                startService(serviceIntent);
                // Clearing the cached title view matters because updateNowPlayingUi sets the title
                // only while that field is null, so the service's now-playing text is fetched
                // again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceRequested = true;
                    bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Display the specified play time.
     *
     * @param formattedPosition MM:SS
     */
    void setTimeText(String formattedPosition) {
        // The time view is fetched on first use; if the layout lacks it, the text is silently
        // dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(formattedPosition);
        }
    }

    /**
     * Get a sound type name.
     *
     * @param soundType A sound type constant.
     * @return A localized sound type name.
     */
    private String getSoundTypeName(int soundType) {
        String soundName;
        // Only the three RingtoneManager types map to localized names; anything else throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return soundName;
    }

    /**
     * Display the specified track title.
     *
     * @param title Track title.
     */
    void setTrackTitle(String title) {
        // statusText is recorded even when the title view is missing, so saved state and the
        // receivers' no_track comparisons always see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expand the playlist.
     */
    final void expandPlaylist() {
        // Refresh the playlist
        Intent loadIntent = new Intent("com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.action.EXPAND", null, this, Radio40344_PlaylistManager.class);
        // The built playlist carries only path, modes and class name; the manager receives the
        // resource array ids and fills in the tracks. This local variable shadows the playlist
        // field, which this method leaves untouched.
        PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist playlist = builder
                .setPath("Radio40344/radio_playlist_290823_245803_40344")
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setClassName(getClass().getName())
                .build();
        if (playlist != null) {
            loadIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST", playlist);
            loadIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40344_track_files);
            loadIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40344_track_titles);
            loadIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40344_track_descriptions);
            loadIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40344_track_types);
            loadIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME", "Radio40344_playlist.json");
            // The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not call
            // savePlaylist. The spinner started next is hidden by that handler or by an ERROR
            // carrying ERROR_EXPANDING.
            loadIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(loadIntent);
            showRefreshProgress();
        } else {
            // A failed build still refreshes the list view, so the existing playlist stays on
            // screen.
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    /**
     * Get the current playlist mode.
     *
     * @return The current playlist mode. If not set the sequential mode is default.
     */
    final PlaylistMode getPlaylistMode() {
        // The mode is taken from the activity's playlist first, then from the service, and falls
        // back to SEQUENTIAL when neither exists.
        PlaylistMode mode = null;
        if (mode == null) {
            // Grab the mode from the current playlist.
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Save the list position and the playlist's playback state and current track.
     */
    private void savePlaybackState() {
        // Persist current position in the list.
        int position = getListView().getFirstVisiblePosition();
        View itemView = getListView().getChildAt(0);
        int positionFromTop = itemView == null ? 0 : itemView.getTop();

        // Persist audio parameters.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                editor.putInt("listTop", positionFromTop);
                // Playback state and current index are stored only when a playlist exists; the
                // state is stored by name, and the index may be -1.
                if (playlist != null) {
                    PlaybackState state = playlist.getPlaybackState();
                    editor.putString("playerState", state.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Check to see if the current playlist matches what is active in the audio service.
     *
     * @return True if the current playlist matches what is active in the audio service.
     */
    final boolean isPlaylistActive() {
        // False with no service, no playlist, or a playlist that does not match the service's.
        // While it is false the receivers drop their broadcasts, and previous and next only move
        // the local cursor.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Create the intent that drives the share action.
     *
     * @return Intent to share playlist information with third-party application.
     */
    private Intent createShareIntent() {
        // When the service is active, its now-playing text is used unless it is empty or equals
        // no_track, followed by the current item's URI when that URI is shareable. Otherwise the
        // playlist's current item, if there is one, is described by buildNowPlayingText. An empty
        // result falls back to listening_to plus the themed app title.
        String announcement = "";
        if (audioService != null && audioService.isActive()) {
            // Build the announcement.
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                announcement = getString(R.string.listening_to) + " " + title;
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.isUriShareable()) {
                    if (announcement.length() > 0) {
                        announcement = announcement + " ";
                    }
                    announcement = announcement + item.getUri();
                }
            }

        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Build the announcement.
            AudioItem item = playlist.getCurrentItem();
            announcement = buildNowPlayingText(item);
        }
        if (announcement.length() == 0) {
            String appName = ThemeHelper.getTitle(this, themeColor);
            announcement = getString(R.string.listening_to) + " " + appName;
        }

        // Compose intent to share plain text.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, announcement);
        return sendIntent;
    }

    /**
     * Initiate refresh progress by replacing the refresh menu item with an indeterminate
     * progress view. Note that the menu item may not exist yet.
     */
    private void showRefreshProgress() {
        // With a menu item, the spinner layout replaces its icon at once and the pending flag is
        // cleared. Without one, the flag records the request so onCreateOptionsMenu can show the
        // spinner later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Stop refresh progress by replacing the refresh menu item with a normal action icon.
     */
    final void hideRefreshProgress() {
        // The pending flag is cleared even without a menu item, so a finished refresh is not
        // replayed when the menu is created later.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshInProgress = false;
    }

    /**
     * Acts only with a service whose playlist matches the activity's. The title comes from the
     * service only while trackTitleView is null, which holds after onStop or playTrack has cleared
     * it.
     */
    final void updateNowPlayingUi() {
        if (audioService != null) {
            if (isPlaylistActive()) {
                if (audioService.isActive()) {
                    // Update track title.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Update time text.
                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00 rather than formatted.
                    if (position != -1) {
                        String time = FormatUtils.formatDuration(position);
                        setTimeText(time);
                    } else {
                        setTimeText("0:00");
                    }
                    // setTimeText above has already looked up the time view, so the position
                    // updater is posted on it once, 1000 ms later, and only while the service is
                    // playing.
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(positionUpdater, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Save the current playlist.
     */
    final void savePlaylist() {
        // Uses the same file name as loadPlaylist and expandPlaylist, so the next load reads what
        // is saved here; the whole current playlist travels in the intent.
        Intent saveIntent = new Intent("com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.action.SAVE", null, this, Radio40344_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME", "Radio40344_playlist.json");
        saveIntent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST", playlist);
        startService(saveIntent);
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
    public void onClick(View view) {
        // Play goes through resumePlayback; pause and stop send the service's own actions and are
        // skipped while no service is connected.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                resumePlayback(this);
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // With an active playlist the service moves to the previous track; otherwise only
                // the local cursor moves and the list is redrawn, and no playback starts.
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
                // mode counts as OFF, so the first tap sets ONE_TRACK.
                RepeatMode mode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (mode) {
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled = false;
        // Entries were added with the list row as item id, so listOffset is added back to get the
        // playlist index. An id of -1 goes to the superclass, and so does an unknown group, whose
        // result is returned directly.
        if (item.getItemId() != -1) {
            // Listen for an item selection.
            int index = listOffset + item.getItemId();
            switch (item.getGroupId()) {
                case CONTEXT_MENU_SET_RINGTONE:
                    // The feature flags are checked again here, mirroring the checks that decide
                    // whether these entries are added at all.
                    if (ringtoneEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (notificationSoundEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM_SOUND:
                    if (alarmSoundEnabled) {
                        setAsSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case CONTEXT_MENU_SHARE_TRACK:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(index);
                            if (shareItem != null) {
                                // The shared text describes the selected item, not the one
                                // playing, and falls back to the app title when that item has
                                // neither title nor URI.
                                String announcement = buildNowPlayingText(shareItem);
                                if (announcement.length() == 0) {
                                    String appName = ThemeHelper.getTitle(this, themeColor);
                                    announcement = getString(R.string.listening_to) + " " + appName;
                                }

                                // Compose intent to share plain text.
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, announcement);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            // Start the activity.
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GET_TRACK_INFO:
                    // Display the track information dialog box for the selected item.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            trackItem.getTrackType().isLiveStream();
                            // Only the item is stored here; preparing DIALOG_GETTING_TRACK_INFO
                            // reads trackInfoItem and starts the loading task.
                            trackInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_STREAM_TO_CACHE:
                    // Issue a download for the selected item (autoplay).
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Only downloadable items that are not live streams are fetched. A bound
                        // cache service is called directly; otherwise a DOWNLOAD intent with
                        // AUTOPLAY true starts the cache service.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.getUri(), false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev245803.app290823.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev245803.app290823.extra.FROM_URI", trackItem.getUri());
                                cacheIntent.putExtra("com.mivorio.dev245803.app290823.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD_TO_CACHE:
                    // Issue a download for the selected item (no autoplay).
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Same rules as the stream case, but with autoplay off both in the direct
                        // call and in the AUTOPLAY extra.
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.getTrackType().isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.getUri(), false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev245803.app290823.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev245803.app290823.extra.FROM_URI", trackItem.getUri());
                                cacheIntent.putExtra("com.mivorio.dev245803.app290823.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_FROM_CACHE:
                    // Cancel download of a selected item.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.getUri());
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY_TRACK:
                    // Start playing the selected item.
                    playTrack(index);
                    break;
                case CONTEXT_MENU_PLAY_SELECTION:
                    // Same as CONTEXT_MENU_PLAY_TRACK: "Play this item".
                    playTrack(index);
                    break;
                case CONTEXT_MENU_PAUSE:
                    // Pause the selected item.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    // Stop (reset) the selected item.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.refreshPlaylist();
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case CONTEXT_MENU_CLEAR_CACHED_TRACK:
                    // Clear the playback position of the selected item.
                    if (audioService != null && playlist != null) {
                        boolean redraw = false;
                        // For the current item of the active playlist the player is also reset. In
                        // both cases a bound cache service sets the track's progress to 0, and the
                        // list is redrawn only when something changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            audioService.resetPlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackAt(index), 0);
                            }
                            redraw = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getTrackAt(index), 0);
                                redraw = true;
                            }
                        }
                        if (redraw) {
                            // Redraw list.
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE_CACHED_FILE:
                    // Delete the selected item.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // A bound cache service deletes the file directly; otherwise a DELETE
                            // intent starts the service to do it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(trackItem.getUri());
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev245803.app290823.AudioCache.action.DELETE", null, this, AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev245803.app290823.extra.FROM_URI", trackItem.getUri());
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group counts as handled, even when a flag or a missing playlist
            // meant nothing was done.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // Inflate radio controls.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls layout; with NO_ID the inflated root keeps
        // whatever id its own layout gives it.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(AdapterView.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop are given this activity as click listener here.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The theme style is resolved only while themeColor still has its white default.
        if (themeColor == Color.WHITE) {
            themeColor = ThemeHelper.getThemeStyle(this);
        }
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ThemeHelper.setHomeAsUp(ab, false);
            ThemeHelper.applyStyle(ab, themeColor);
        }

        ListView listView = getListView();
        // Long presses on list rows then reach onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            backgroundImage.setImageResource(R.drawable.radio40344_background_image);
        }

        boolean needsInfoTask = false;
        // A stored trackInfoItem means a track-info lookup was pending when state was saved; it
        // also forces a zero maximum age on the playlist load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                // There was a pending task.
                needsInfoTask = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes to the title view at once, before any service
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Initialize the list adapter.
        boolean loading = Radio40344_PlaylistManager.isLoading(this);
        // While the manager is already loading, no second request is sent, and the spinner is
        // shown only if the manager is expanding.
        if (!loading) {
            // Is the playlist expandable?
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio40344_track_types, R.array.Radio40344_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Refresh if activity has just started.
                long freshMilliseconds = showingTrackInfo || needsInfoTask ? 0 : Radio40344_PlaylistManager.DEFAULT_MAX_AGE;
                loadPlaylist(freshMilliseconds);
            } else {
                // Create the initial playlist synchronously.
                PlaylistBuilder builder = new PlaylistBuilder(this);
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, without involving the manager.
                Playlist playlist = builder
                        .setPath("Radio40344/radio_playlist_290823_245803_40344")
                        .setResources(this, R.array.Radio40344_track_files, R.array.Radio40344_track_titles,
                                R.array.Radio40344_track_descriptions, R.array.Radio40344_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setClassName(getClass().getName())
                        .build();
                this.playlist = playlist;
                updateList(listView);
            }
        } else {
            // With saved state, the expandable and refresh flags were already restored above, so
            // only a fresh start probes the resources again.
            if (savedInstanceState == null) {
                // Investigate the playlist.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio40344_track_types, R.array.Radio40344_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }

            boolean expanding = Radio40344_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshProgress();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AnalyticsHelper.onCreate(this);
        AppInitializer.init(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // Item ids are list rows, not playlist indexes, and onContextItemSelected adds listOffset
        // back. An index outside the playlist gets no entries beyond those the superclass adds.
        int index = info.position + listOffset;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem contextItem = playlist.getItem(index);
                if (contextItem != null) {
                    menu.setHeaderTitle(contextItem.getTitle());
                    menu.add(CONTEXT_MENU_GET_TRACK_INFO, info.position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    // A null item gets a generic header, but the sound and share entries are still
                    // offered for that row.
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled) {
                    menu.add(CONTEXT_MENU_SET_RINGTONE, info.position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled) {
                    menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, info.position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(CONTEXT_MENU_SET_ALARM_SOUND, info.position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE_TRACK, info.position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_PROGRESS:
                dialog = DialogFactory.create(this);
                break;
            case DIALOG_TRACK_INFO:
                // Load the layout XML.
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)

                        .setPositiveButton(R.string.ok, new DialogOkListener(this))

                        .setOnCancelListener(new DialogCancelListener(this))
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The loading itself starts in onPrepareDialog; canceling this dialog is handled
                // by DialogCancelTaskListener.
                ProgressDialog waitDialog = new ProgressDialog(this);
                dialog = waitDialog;
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogCancelTaskListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the menu structure.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Create the entry for the Action Bar.
        if (shareProviderEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider)shareItem.getActionProvider();
                shareProvider.setShareHistoryFileName("share_history.xml");
                shareProvider.setShareIntent(createShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Create the menu structure for the overflow menu.
        inflater.inflate(R.menu.default_options_menu, menu);

        // Refresh stays only for expandable playlists, and a spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        AnalyticsHelper.onDestroy(this);
        super.onDestroy();
        // The track-info task is canceled with cancel(true), and the pending item, the service
        // reference and the background image drawables are released.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Tapping a row plays it: the row position plus listOffset gives the playlist index, and
        // negative results are ignored.
        int index = position + listOffset;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so updateList can restore it once
                // the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                Intent intent = createShareIntent();
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle entries leave handled false, so ThemeHelper and the superclass still see
                // the item.
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                handled = true;
                break;

        }
        // Unhandled items go to ThemeHelper and then to the superclass; the first one that handles
        // the item ends the chain.
        if (handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        AnalyticsHelper.pauseSession();
        AnalyticsHelper.onPause(this);
        super.onPause();

        // List position and playback state are saved on every pause, so updateList can restore the
        // position later.
        savePlaybackState();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each detail shows its heading, divider and text when non-empty and hides all
                // three otherwise; only the title has a fallback, the no_title string.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        // Set the values in the dialog.
                        TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (view != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                view.setText(trackInfoTitle);
                            } else {
                                view.setText(getString(R.string.no_title));
                            }
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                        view = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistDivider != null) {
                                artistDivider.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoArtist);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistDivider != null) {
                                artistDivider.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumDivider = trackInfoView.findViewById(R.id.album_line);
                        view = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumDivider != null) {
                                albumDivider.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoAlbum);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumDivider != null) {
                                albumDivider.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearDivider = trackInfoView.findViewById(R.id.year_line);
                        view = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearDivider != null) {
                                yearDivider.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoYear);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearDivider != null) {
                                yearDivider.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                        view = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastDivider != null) {
                                shoutcastDivider.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoShoutcast);
                                view.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastDivider != null) {
                                shoutcastDivider.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                        view = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionDivider != null) {
                                descriptionDivider.setVisibility(View.VISIBLE);
                            }
                            if (view != null) {
                                view.setText(trackInfoDescription);
                                view.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted to the scroll view, so the task runs later on the
                                    // main thread rather than inside onPrepareDialog.
                                    scrollView.post(new ScrollToPositionTask(this, scrollView));
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionDivider != null) {
                                descriptionDivider.setVisibility(View.GONE);
                            }
                            if (view != null) {
                                view.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Start using an AsyncTask to load the track info.
                // Extract the item.
                AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams are read from their URI by RingtoneLoadTask. Other items use
                    // AssetFileLoadTask for assets and UriLoadTask for everything else, each
                    // reporting to an updater bound to the item.
                    if (item.getTrackType().isLiveStream()) {
                        trackInfoItem = item;
                        Radio40344StreamInfoUpdater updater = new Radio40344StreamInfoUpdater(this, item);
                        RingtoneLoadTask streamTask = new RingtoneLoadTask(updater);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.getUri()});
                    } else {
                        trackInfoItem = item;
                        Radio40344TrackInfoUpdater updater = new Radio40344TrackInfoUpdater(this, item);
                        if (item.isAsset()) {
                            // Get resource description.
                            AssetFileLoadTask assetTask = new AssetFileLoadTask(updater);
                            trackInfoTask = assetTask;
                            try {
                                // Build the relative path.
                                String assetPath = item.getUri();
                                // Asset paths are relative to the playlist folder: folder "music"
                                // and URI "a.mp3" open "music/a.mp3", while a null or empty folder
                                // leaves the URI as is.
                                String folder = playlist.getFolder();
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});

                            } catch (IOException e) {
                                // If the asset cannot be opened, the task and item are cleared and
                                // the reset is posted so that it runs after this method returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new PlaybackResetTask(this, item));
                                }
                            }
                        } else {
                            UriLoadTask uriTask = new UriLoadTask(updater);
                            trackInfoTask = uriTask;
                            uriTask.execute(new String[]{item.getUri()});
                        }
                    }
                } else {
                    // No track item.
                    if (mainHandler != null) {
                        // Without an item the error task is posted rather than run inline.
                        mainHandler.post(new TrackInfoErrorTask(this));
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
        // Only expandable playlists are reconsidered: EXPANDED status triggers a fresh expansion,
        // and SAVED triggers a load with the default maximum age.
        if (playlistExpandable) {
            AnalyticsHelper.restartSession();
            // Process current playlist status (saved / expanded)
            PlaylistStatus status = Radio40344_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load in the background if the saved playlist looks stale.
                loadPlaylist(Radio40344_PlaylistManager.DEFAULT_MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list state is only stashed here; onResume applies it once the list exists.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Applied once and then cleared, so later resumes keep the user's current scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        AnalyticsHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change; onPause resets the flag.
        configurationChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Retain list selection.
        listState = getListView().onSaveInstanceState();
        // The list state is kept both in the field and in the bundle.
        outState.putParcelable("listState", listState);

        // Retain the pending track info item as well as data members.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The track info dialog's scroll offset is saved only while that dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        // Retain refresh status.
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        // Together with StartProgressWhenActionReady above, these flags are restored in onCreate.
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Retain status text.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        AnalyticsHelper.onStart(this);

        // Apply current theme.
        ThemeHelper.updateStyle(getSupportActionBar(), themeColor);

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound) {
            // The audio service is bound only when it is neither bound nor already requested; the
            // cache service is bound whenever cacheBound is false.
            if (!serviceRequested) {
                serviceRequested = true;
                Intent bindIntent = new Intent("com.mivorio.dev245803.app290823.audio.action.START", null, this, AudioService.class);
                bindIntent.putExtra("com.mivorio.dev245803.app290823.extra.PLAYER_TYPE", 3);
                bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev245803.app290823.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Ensure there's an audio service receiver (updates the progress bar and text).
        if (audioServiceReceiver == null) {
            // Each receiver is created and registered only while its field is null, and onStop
            // unregisters it and nulls the field, so each start registers it once.
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app290823.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev245803.app290823.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev245803.app290823.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev245803.app290823.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev245803.app290823.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Radio40344$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Ensure there's a receiver that listens for pending ringtone applications.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app290823.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev245803.app290823.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Radio40344$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Ensure there's a receiver that listens for playlist loads.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Radio40344$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects, audioService may be null, and this call then does nothing.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // On stop, the playlist is saved only when it is expandable and no save is already
        // running.
        if (playlistExpandable) {
            // Save the current playlist status if necessary.
            if (!Radio40344_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceRequested is reset together with the binding, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceRequested = false;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped; a null trackTitleView also makes the next updateNowPlayingUi
        // reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        // The spinner and its pending flag are cleared on every stop.
        hideRefreshProgress();
        AnalyticsHelper.stopSession();
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
