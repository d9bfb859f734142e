/*
 * Runs the radio screen: a list activity showing a playlist that is either built from resource
 * arrays or loaded and expanded by a playlist manager service. It drives a bound audio service and
 * an audio cache service through intents and direct calls. onStart binds both services and
 * registers three broadcast receivers, which write back into this activity's package-visible
 * fields, and onStop saves an expandable playlist and undoes all of that. isPlayingHere decides
 * whether the controls act on the service or only on the local list. List position and the shuffle
 * and repeat modes are kept in shared preferences.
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
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio40341 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Dialog ids used with showDialog and switched on in onCreateDialog and onPrepareDialog; the
     * last two are visible to the package.
     */
    private static final int DIALOG_DESCRIPTION = 0;
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO_PROGRESS = 3;

    /**
     * Context menu group ids. onContextItemSelected switches on the group, while the item id
     * carries the row position. onCreateContextMenu adds only the info, ringtone, notification,
     * alarm and share groups.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_SONG_INFO = 6;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_RESUME = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_CACHE_STATE = 18;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_DELETE = 19;
    private static final int GROUP_PURGE = 13;

    /**
     * File name the playlist manager uses for this playlist; the same name goes with the LOAD,
     * EXPAND and SAVE requests.
     */
    private static final String PLAYLIST_FILENAME = "Radio40341_playlist.json";
    private static final String FOLDER_NAME = "Radio40341";
    /**
     * Every playlist built here gets the path FOLDER_NAME + "/" + PLAYLIST_BASENAME.
     */
    private static final String PLAYLIST_BASENAME = "radio_playlist_290823_245803_40341";

    /**
     * Bundle keys for the track info state. GETTING_SONG_INFO holds the item of a lookup still
     * pending, and SHOWING_SONG_INFO records whether the info dialog was showing.
     */
    private static final String GETTING_SONG_INFO = "GettingTrackInfo";
    private static final String SHOWING_SONG_INFO = "ShowingTrackInfo";
    private static final String SONG_INFO_TITLE = "TrackInfoTitle";
    private static final String SONG_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SONG_INFO_ARTIST = "TrackInfoArtist";
    private static final String SONG_INFO_YEAR = "TrackInfoYear";
    private static final String SONG_INFO_GENRE = "TrackInfoShoutcast";
    private static final String SONG_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SONG_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Bundle keys for the pending spinner request, whether the refresh action is shown, whether
     * the playlist is expandable, and the title text.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * -1 means not read yet; onCreate fills it once from ThemeHelper, and it is then reused for
     * styling and titles.
     */
    int themeStyle = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Content view of the track info dialog, inflated when that dialog is created. onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View infoView;

    /**
     * showMessage creates one toast lazily and reuses it, setting new text each time.
     */
    private Toast toast = null;

    /**
     * bindRequested stops onStart and playTrack from calling bindService again while a bind is
     * pending. onStop clears both flags after unbinding.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * True when the track resources need expanding by the playlist manager. It is saved across
     * recreation and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Item whose info lookup is pending or running. It is saved in the bundle so a recreated
     * activity reopens with it, and cleared when the lookup cannot start.
     */
    AudioItem trackInfoItem;
    /**
     * These flags gate both the context menu entries and their handlers; ringtone, notification
     * and alarm start off, and share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, the options menu's share item gets a ShareActionProvider with the current share
     * intent; otherwise the item is removed.
     */
    private boolean shareInMenu = false;
    TrackInfoAsyncTask trackInfoTask;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in the next onPause.
     */
    private boolean configChanging;
    /**
     * List scroll state taken in onSaveInstanceState or onRestoreInstanceState, applied once in
     * onResume and then dropped.
     */
    private Parcelable listState;
    /**
     * Null until the options menu is built, and null when the menu has no refresh action.
     * showRefreshing needs it to show the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; expandable playlists turn it on.
     */
    private boolean needRefreshAction;

    /**
     * Last text passed to setTrackTitle. It is kept even when the view is missing, saved in the
     * bundle, and compared with the no-track string by the receivers.
     */
    String statusText;
    /**
     * Track info fields filled by the lookup, shown by onPrepareDialog and saved across
     * recreation.
     */
    String infoArtist;
    String infoAlbum;

    String infoYear;
    String infoShoutcast;
    String infoDescription;
    boolean blinkOn = false;

    /**
     * Created with the activity, so it posts to the thread that created the activity; the lookup's
     * fallback and failure runnables go through it.
     */
    private final Handler handler = new Handler();

    /**
     * The receivers exist only between onStart and onStop; a null field means not registered.
     */
    private Radio40341$AudioServiceReceiver audioServiceReceiver;
    private Radio40341$PlaylistManagerReceiver playlistManagerReceiver;
    private Radio40341$SetRingtoneReceiver setRingtoneReceiver;

    String infoTitle;
    boolean showingTrackInfo;
    /**
     * Null until the audio service connection supplies it, and set back to null in onDestroy; the
     * uses here check it first.
     */
    AudioService audioService;
    /**
     * Without cacheService, the cache context actions fall back to intents; cacheAvailable decides
     * whether onStart binds and onStop unbinds.
     */
    AudioCacheService cacheService;
    Playlist playlist;
    CacheStore cacheStore;

    /**
     * The connections are created once per activity instance and reused for every bind and unbind.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection(this);

    /**
     * Cancelled and cleared in onStop.
     */
    Radio40341CacheSyncTask cacheSyncTask;
    boolean cacheAvailable;
    /**
     * Posted on the time view one second after syncPlayback finds the service playing.
     */
    Runnable progressUpdater = new ProgressUpdater(this);
    ProgressTracker progressTracker = new ProgressTracker(new BlinkRunnable(this));
    /**
     * Added to list positions to get playlist indexes; nothing in this class assigns it, so it
     * stays 0.
     */
    private int listOffset;
    /**
     * Scroll offset of the info dialog's text. It is saved while the dialog shows and reset to 0
     * by buildTrackInfo.
     */
    int scrollY;
    /**
     * These views are looked up lazily; onStop clears seekBar, and onStop and playTrack clear
     * trackTitle, so they are looked up again.
     */
    SeekBar seekBar;
    TextView timeCurrent;
    private TextView trackTitle;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Builds the prefix, the title, then a bracket with only the album, artist and year that are
     * present, comma-separated, then the URI when it is shareable. Example: title T, no album,
     * artist A, year Y gives "<listening_to> T (A, Y)". Without a title, only the URI follows the
     * prefix. A null item, or an empty title and URI, gives "".
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String listeningTo = getString(R.string.listening_to);
            String title = item.getTitle();
            if (title != null && title.length() > 0) {
                text = listeningTo + " " + title;
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                if (item.isUriShareable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUri();
                }
            } else {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    text = listeningTo + " " + item.getUri();
                }
            }
        }
        return text;
    }

    /**
     * Hands the item at index to SetRingtoneService after checks in this order: external storage
     * mounted, a playlist present, a valid index, not a live stream, and a phone for the ringtone
     * type. Each failed check shows a toast instead. ringtoneType must be one of the three
     * RingtoneManager types, because getTypeLabel throws on any other.
     */
    private void setRingtone(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephonyManager =
                                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                        // A phone counts as present when TelephonyManager exists and its phone
                        // type is not PHONE_TYPE_NONE. Only the ringtone type needs one;
                        // notification and alarm sounds proceed without it.
                        boolean hasPhone = false;
                        if (telephonyManager != null &&
                                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                            hasPhone = true;
                        }
                        if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev245803.app290823.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev245803.app290823.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.getFolder());
                            intent.putExtra("com.mivorio.dev245803.app290823.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_attached_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load PLAYLIST_FILENAME, passing loadMaxAge as its maximum age
     * in milliseconds. The outcome returns by broadcast as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long loadMaxAge) {
        Intent intent = new Intent("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.action.LOAD", null, this,
                Radio40341_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.MAX_AGE_MILLISECS", loadMaxAge);
        startService(intent);

    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, so the list
     * keeps one adapter. It then scrolls to the index and pixel top stored by saveListState,
     * defaulting to the top.
     */
    void bindList(ListView list) {
        if (list != null) {
            // Bind to our new adapter.
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio40341));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Make sure our item is visible
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                int index = settings.getInt("listIndex", 0);
                int top = settings.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be different
     * objects, then commits its name as PLAYLIST_MODE in the shared AudioActivity preferences. A
     * null or empty message shows no toast.
     */
    private void setPlaylistMode(PlaylistMode playlistMode, String message) {
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.setPlaylistMode(playlistMode);
        }

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev245803.app290823.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    /**
     * Works like setPlaylistMode for repeat, except that the service gets the mode through its own
     * setRepeatMode rather than through its playlist.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev245803.app290823.AudioActivity",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showMessage(message);
        }
    }

    private void showMessage(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows pause and hides play only when readyToPlay is true and the service plays this
     * playlist; every other case shows play. Both buttons are looked up once and cached.
     */
    void updatePlayPause(boolean readyToPlay) {
        boolean isPlayingHere = readyToPlay && isPlayingHere();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingHere) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingHere) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cache service holds a local file for the given uri.
    boolean isCached(String uri) {
        // The path from getFilePath is checked on disk, so a known URI whose file is gone reads as
        // not cached.
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Throws IllegalArgumentException for any type other than the three RingtoneManager types.
     */
    private String getTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still reaches
     * onSaveInstanceState.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    /**
     * Sends the manager an EXPAND request. It carries a playlist built without resources, the ids
     * of the file, title, description and type arrays, and a request to save after expanding. The
     * spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.action.EXPAND", null,
                this, Radio40341_PlaylistManager.class);
        Playlist expandedPlaylist = new PlaylistBuilder(this)
                .setPath(FOLDER_NAME + "/" + PLAYLIST_BASENAME)
                .setExpandMode(ExpandMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setClassName(this.getClass().getName())
                .build();
        if (expandedPlaylist != null) {
            intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
            intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Radio40341_track_files);
            intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Radio40341_track_titles);
            intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Radio40341_track_descriptions);
            intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Radio40341_track_types);
            intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshing();
        } else {
            // If build returns null, the current playlist is rebound so the list still shows
            // something.
            Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
            bindList(getListView());
        }
    }

    /**
     * Takes the mode from this playlist, else from the service, else SEQUENTIAL.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Marks index as current, then reads the row from the list adapter, which must already be set.
     * With the service bound, it installs this playlist there, turns off auto-resume and starts
     * the play action with TRACK_INDEX. Clearing trackTitle makes the next syncPlayback reload the
     * title from the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app290823.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitle = null;

            // An unbound activity binds with the play intent; a bound one syncs the display at
            // once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlayback();
            }
        }
    }

    void setTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * Without the menu item yet, the request is remembered and replayed in onCreateOptionsMenu.
     */
    private void showRefreshing() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even without an item, so a later menu build shows no stale
     * spinner.
     */
    final void hideRefreshing() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }


    /**
     * Chooses the share text in order. An active service gives its now-playing text, minus the
     * no-track placeholder, plus a shareable URI. Otherwise the playlist's current item gives its
     * text, and as a last resort listening_to plus the theme title is used. An active service with
     * no text and no shareable URI also falls through to that last case.
     */
    private Intent buildShareIntent() {
        String status = null;
        if (audioService != null && audioService.isActive()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying == null || nowPlaying.length() == 0 || nowPlaying.equals(getString(R.string.no_track))) {
                status = "";
            } else {
                status = getString(R.string.listening_to);
                status += " " + nowPlaying;
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isUriShareable()) {
                if (status.length() > 0) {
                    status += " ";
                }
                status += item.getUri();
            }
        } else if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
                status = nowPlayingText(playlist.getCurrentItem());
            }
        }
        if (status == null || status.length() == 0) {
            String radioName = ThemeHelper.getTitle(this, themeStyle);
            status = getString(R.string.listening_to);
            status += " " + radioName;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
        return intent;
    }

    /**
     * Acts only while the service plays this playlist. An active service shows its position, with
     * -1 shown as 0:00, and starts the progress updater one second later when playing. An inactive
     * one shows 0:00. Play and pause then follow isPlaying.
     */
    final void syncPlayback() {
        if (audioService != null && isPlayingHere()) {
            if (audioService.isActive()) {
                // trackTitle is null after onStop or playTrack, which is what makes this reload
                // the title from the service.
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(FormatUtils.formatDuration(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrent != null) {
                    timeCurrent.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPause(audioService.isPlaying());
        }
    }

    /**
     * Sends the current playlist to the manager's SAVE action under PLAYLIST_FILENAME.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.action.SAVE", null, this,
                Radio40341_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST", playlist);
        startService(intent);
    }

    /**
     * Playback resumes as the play button starts it: the service gets this playlist and plays its
     * current index, or 0 without a playlist.
     */
    void resumePlayback() {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.refreshPlaylist();
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev245803.app290823.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
            // Uses the same PLAYER_TYPE value that onStart binds with.
            intent.putExtra("com.mivorio.dev245803.app290823.extra.PLAYER_TYPE", 3);
            startService(intent);
        }
    }

    /**
     * Every playlist this screen builds or receives has repeat off.
     */
    static RepeatMode defaultRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * Without the cache service, isCached reads false and the context actions use intents.
     */
    void onCacheServiceLost() {
        cacheService = null;
        BaseAdapter adapter = (BaseAdapter) getListAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The three steps of showing a lookup result: the task is done, the item is done (so
     * onSaveInstanceState no longer saves a running lookup), and the info text opens at the top.
     */
    void beginTrackInfoDisplay() {
        trackInfoTask = null;
    }

    void completeTrackInfoDisplay() {
        trackInfoItem = null;
    }

    void buildTrackInfo() {
        scrollY = 0;
    }

    /**
     * False whenever the service or the playlist is missing. Otherwise Playlist.matches decides,
     * so a separate copy that matches counts as this playlist.
     */
    final boolean isPlayingHere() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        // Inflates the radio control layout into the stub and hides the stub if nothing was
        // inflated.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated layout keep the id its own root declares.
            controlsStub.setInflatedId(View.NO_ID);
            View radioControls = controlsStub.inflate();
            if (radioControls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached here, and their clicks all go to onClick.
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
        if (themeStyle == -1) {
            themeStyle = ThemeHelper.getThemeStyle(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.setHomeAsUp(actionBar, false);
            ThemeHelper.applyStyle(actionBar, themeStyle);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            backgroundImage.setImageResource(R.drawable.radio40341_background_image);
        }
        View frostingView = findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7f333333);
        }

        // gotTrackInfo is true when a lookup was pending or the info dialog was showing. It then
        // forces an immediate playlist load below instead of accepting a day-old file.
        boolean gotTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_SONG_INFO);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_SONG_INFO);
            if (trackInfoItem != null) {
                gotTrackInfo = true;
            } else {
                gotTrackInfo = showingTrackInfo;
            }
            infoTitle = savedInstanceState.getString(SONG_INFO_TITLE);
            infoAlbum = savedInstanceState.getString(SONG_INFO_ALBUM);
            infoArtist = savedInstanceState.getString(SONG_INFO_ARTIST);
            infoYear = savedInstanceState.getString(SONG_INFO_YEAR);
            infoShoutcast = savedInstanceState.getString(SONG_INFO_GENRE);
            infoDescription = savedInstanceState.getString(SONG_INFO_DESCRIPTION);
            scrollY = savedInstanceState.getInt(SONG_INFO_SCROLL_Y, 0);

            // Restores the last title text; later broadcasts may replace it.
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // When the manager is idle, an expandable playlist is loaded, and any other playlist is
        // built from resources and bound at once. When the manager is busy, its result will arrive
        // by broadcast, so only the refresh state is set up here.
        if (!Radio40341_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio40341_track_types,
                    R.array.Radio40341_track_files);
            // An expandable playlist shows the refresh action and loads a file up to 24*60*60*1000
            // = 86,400,000 ms old, or with max age 0 when track info state was restored.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !gotTrackInfo ? (24 * 60 * 60 * 1000) : 0); // 1 day else now
            } else {
                // A non-expandable playlist needs no service round trip. It is built from the four
                // resource arrays with repeat off, and getPlaylistMode returns SEQUENTIAL here
                // because neither a playlist nor a service exists yet in onCreate.
                playlist = new PlaylistBuilder(this)
                        .setPath(FOLDER_NAME + "/" + PLAYLIST_BASENAME)
                        .setResources(this, R.array.Radio40341_track_files, R.array.Radio40341_track_titles,
                                R.array.Radio40341_track_descriptions,R.array.Radio40341_track_types)
                        .setExpandMode(ExpandMode.AUTOMATIC)
                        .setPlaylistMode(getPlaylistMode())
                        .setRepeatMode(RepeatMode.OFF)
                        .setClassName(this.getClass().getName())
                        .build();

                bindList(listView);
            }
        } else {
            // Expandability is recomputed only on a fresh start; a restored bundle already holds
            // it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio40341_track_types,
                        R.array.Radio40341_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the spinner, deferred until the menu exists.
            if (Radio40341_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Volume Control Stream for playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AnalyticsHelper.onCreate(this);
        AppInitializer.init(this);
    }

    /**
     * Cancels a pending info lookup and drops the background drawables. The service reference is
     * only cleared here, because unbinding happens in onStop.
     */
    @Override
    protected void onDestroy() {
        AnalyticsHelper.onDestroy(this);
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Stores the list position and playback state in preferences whenever the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        AnalyticsHelper.pauseSession();
        AnalyticsHelper.onPause(this);
        super.onPause();

        saveListState();

        configChanging = false;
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

    /**
     * Binds the audio service once, guarded by both bind flags, and the cache service while
     * cacheAvailable is false. It registers each receiver that is not already registered, then
     * syncs the display with any service already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsHelper.onStart(this);
        ThemeHelper.updateStyle(getSupportActionBar(), themeStyle);

        playerType = PodcastPreferences.getPlayerType(this);

        // START with PLAYER_TYPE creates the service if needed through BIND_AUTO_CREATE; the
        // connection later supplies audioService.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev245803.app290823.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev245803.app290823.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheAvailable) {
            bindService(new Intent("com.mivorio.dev245803.app290823.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev245803.app290823.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app290823.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app290823.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app290823.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev245803.app290823.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Radio40341$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev245803.app290823.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev245803.app290823.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Radio40341$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Listens for load, not-loaded, saved, expanded and error results from the playlist
        // manager.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Radio40341$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Right after a restart the service may still be unbound, in which case syncPlayback
        // changes nothing.
        syncPlayback();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marks a configuration change in progress until the next onPause.
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * undoes what onStart set up; each step checks its own flag, so a partial setup is torn down
     * without error. The cached title and seek bar views are dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && ! Radio40341_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheAvailable) {
            unbindService(cacheConnection);
            cacheAvailable = false;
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

        trackTitle = null;
        seekBar = null;

        hideRefreshing();

        AnalyticsHelper.stopSession();
    }

    /**
     * For an expandable playlist, the manager's last status picks what to reread. EXPANDED runs a
     * new expansion, and SAVED loads a file up to a day old (86,400,000 ms). Any other status
     * leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AnalyticsHelper.restartSession();
            PlaylistStatus playlistStatus = Radio40341_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // listState is applied once and cleared, so a later resume does not jump back to it.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        AnalyticsHelper.onResume(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The state is also kept in the field, so onResume applies it if the same instance
        // resumes.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_SONG_INFO, trackInfoItem);
        }
        outState.putBoolean(SHOWING_SONG_INFO, showingTrackInfo);
        // The dialog's scroll offset is read live only while it shows; otherwise no offset is
        // saved and it restores as 0.
        if (showingTrackInfo && infoView != null) {
            View scrollLayout = infoView.findViewById(R.id.scrollview);
            if (scrollLayout != null) {
                scrollY = scrollLayout.getScrollY();
                outState.putInt(SONG_INFO_SCROLL_Y, scrollY);
            }
        }
        outState.putString(SONG_INFO_TITLE, infoTitle);
        outState.putString(SONG_INFO_ALBUM, infoAlbum);
        outState.putString(SONG_INFO_ARTIST, infoArtist);
        outState.putString(SONG_INFO_YEAR, infoYear);
        outState.putString(SONG_INFO_GENRE, infoShoutcast);
        outState.putString(SONG_INFO_DESCRIPTION, infoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * The item id carries the adapter position from onCreateContextMenu and the group picks the
     * action; an id of -1 goes to the superclass. Adding listOffset to the position gives the
     * playlist index.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean consumed = true;
        int indexInList = item.getItemId();
        if (indexInList == -1) {
            consumed = super.onContextItemSelected(item);
        } else {
            indexInList += listOffset;
            switch(item.getGroupId()) {
                case GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        setRingtone(indexInList, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        setRingtone(indexInList, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        setRingtone(indexInList, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                // Shares the selected row's text, not the playing track's. When the row has
                // neither title nor URI, it falls back to listening_to plus the theme title.
                case GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(indexInList);
                            if (audioItem != null) {
                                String status = nowPlayingText(audioItem);
                                if (status.length() == 0) {
                                    String radioType = ThemeHelper.getTitle(this, themeStyle);
                                    status = getString(R.string.listening_to);
                                    status += " " + radioType;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_attached_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case GROUP_SONG_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(indexInList);
                        if (audioItem != null) {
                            audioItem.getTrackType().isLiveStream();
                            // Kept in trackInfoItem so onPrepareDialog can pick up the item to
                            // look up.
                            trackInfoItem = audioItem;
                            // The info lookup itself starts in onPrepareDialog.
                            showDialog(DIALOG_GET_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                case GROUP_PLAY:
                    playTrack(indexInList);
                    break;
                // Resume is handled exactly like play.
                case GROUP_RESUME:
                    playTrack(indexInList);
                    break;
                // Pause and stop act only on the row holding this playlist's current track, and
                // only while the service plays this playlist; other rows do nothing.
                case GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean playingHere = playlist.matches(audioService.getPlaylist());
                        if (playingHere && playlist.isCurrentIndex(indexInList)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playingHere = playlist.matches(audioService.getPlaylist());
                        if (playingHere && playlist.isCurrentIndex(indexInList)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the playing row, the player is reset and the cache progress zeroed. For any
                // other row, only the cache progress is zeroed, if the cache service is bound. The
                // list redraws only when one of these happened.
                case GROUP_RESET_CACHE_STATE:
                    if (audioService != null && playlist != null) {
                        boolean playingHere = playlist.matches(audioService.getPlaylist());
                        boolean listRefreshNeeded = false;
                        if (playingHere && playlist.isCurrentIndex(indexInList)) {
                            audioService.refreshPlaylist();
                            audioService.setAutoResume(false);
                            audioService.resetPlayer();
                            listRefreshNeeded = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackAt(indexInList), 0);
                            }
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getTrackAt(indexInList), 0);
                                listRefreshNeeded = true;
                            }
                        }
                        if (listRefreshNeeded) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Downloads only downloadable items that are not live streams. The bound cache
                // service is called directly with true as its last argument; otherwise a DOWNLOAD
                // intent starts the service with AUTOPLAY true.
                case GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(indexInList);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(), false, true);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev245803.app290823.AudioCache.action.DOWNLOAD", null, this,
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app290823.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra("com.mivorio.dev245803.app290823.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Same as download-and-play, with false in both the direct call and the AUTOPLAY
                // extra.
                case GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(indexInList);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.getUri(), false, false);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev245803.app290823.AudioCache.action.DOWNLOAD", null, this,
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app290823.extra.FROM_URI",
                                        audioItem.getUri());
                                intent.putExtra("com.mivorio.dev245803.app290823.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Deleting works without a bound cache service by sending a DELETE intent instead.
                case GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(indexInList);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.getUri());
                            } else {
                                Intent intent = new Intent("com.mivorio.dev245803.app290823.AudioCache.action.DELETE",
                                        null, this, AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev245803.app290823.extra.FROM_URI",
                                        audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Purging needs the bound cache service; without it, this choice does nothing.
                case GROUP_PURGE:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(indexInList);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        }

        return consumed;
    }

    /**
     * Each item's id is the adapter position, so onContextItemSelected adds listOffset again. Rows
     * outside the playlist get no items, and the info entry appears only for a non-null item.
     * menuInfo must be an AdapterContextMenuInfo, which it is for the list view registered in
     * onCreate.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo)menuInfo;
        int indexInList = info.position + listOffset;

        if (playlist != null && playlist.isValidIndex(indexInList)) {
            AudioItem item = playlist.getItem(indexInList);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());

                menu.add(GROUP_SONG_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                menu.add(GROUP_RINGTONE, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION_SOUND, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ALARM_SOUND, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(GROUP_SHARE, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * showDialog creates each dialog once per id, and onPrepareDialog fills it every time it is
     * shown. The info dialog's view is kept in infoView for that purpose.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_DESCRIPTION:
                dialog = DialogFactory.create(this);
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The info view is inflated without a parent because the AlertDialog supplies it
                // through setView.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(R.string.ok, new Radio40341OkListener(this))
                        .setOnCancelListener(new Radio40341DismissListener(this));
                dialog = builder.create();
                break;
            case DIALOG_GET_TRACK_INFO_PROGRESS:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new Radio40341CancelListener(this));
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the two menus in order and removes the share and refresh items unless enabled. A
     * spinner request recorded by showRefreshing is replayed once refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareActionProvider =
                        (ShareActionProvider)item.getActionProvider();
                shareActionProvider.setShareHistoryFileName("share_history.xml");
                shareActionProvider.setShareIntent(buildShareIntent());
            }
        } else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Any index that is not negative starts playback of that row.
        int indexInList = position + listOffset;
        if (indexInList >= 0) {
            playTrack(indexInList);
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items left unconsumed by this switch go to ThemeHelper first and then the superclass;
        // the shuffle items leave consumed false, so they pass on too.
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position first, because bindList restores it from preferences
                // when the expanded list arrives.
                saveListState();
                expandPlaylist();
                consumed = true;
                break;
            }
            case R.id.share: {
                Intent intent = buildShareIntent();
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat choices are consumed only when a playlist exists; otherwise they pass
                // on unchanged.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                // Always answers with a toast that no current track is available.
                Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
        }
        if (!consumed) {
            consumed = ThemeHelper.handleOptionsItem(this, item);
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional field shows its heading, divider line and text only when non-empty, and
        // hides all three otherwise. An empty title shows the no_title string instead.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && infoView != null) {
                TextView text;
                View heading;
                View line;

                text = (TextView)infoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (infoTitle != null && infoTitle.length() > 0) {
                        text.setText(infoTitle);
                    } else {
                        text.setText(getString(R.string.no_title));
                    }
                }

                heading = infoView.findViewById(R.id.artist_heading);
                line = infoView.findViewById(R.id.artist_line);
                text = (TextView)infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.album_heading);
                line = infoView.findViewById(R.id.album_line);
                text = (TextView)infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = infoView.findViewById(R.id.year_heading);
                line = infoView.findViewById(R.id.year_line);
                text = (TextView)infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.shoutcast_heading);
                line = infoView.findViewById(R.id.shoutcast_line);
                text = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = infoView.findViewById(R.id.description_heading);
                line = infoView.findViewById(R.id.description_line);
                text = (TextView)infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);
                        ScrollView scrollLayout =
                                (ScrollView) infoView.findViewById(R.id.scrollview);
                        if (scrollLayout != null) {
                            // Restoring the scroll is posted, so it runs after this method returns
                            // and the dialog has its new text.
                            scrollLayout.post(new Radio40341ScrollRunnable(this, scrollLayout));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO_PROGRESS) {
            // Starts the lookup for trackInfoItem: RingtoneLoadTask for live streams,
            // AssetFileLoadTask for bundled assets and UriLoadTask for the rest. Each task is kept
            // in trackInfoTask so onDestroy can cancel it.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    trackInfoItem = item;
                    StatusUpdateListener statusUpdateListener = new StatusUpdateListener(this, item);
                    RingtoneLoadTask task = new RingtoneLoadTask(statusUpdateListener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.getUri()});
                } else {
                    trackInfoItem = item;
                    Radio40341InfoCallback updateListener = new Radio40341InfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetFileLoadTask task = new AssetFileLoadTask(updateListener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.getUri();
                            String assetName;
                            // An asset sits under the playlist folder when one is set, and at the
                            // asset root when the folder is null or empty. Example: folder F and
                            // URI a.mp3 give F/a.mp3.
                            String audioFolder = playlist.getFolder();
                            if (audioFolder == null || "".equals(audioFolder)) {
                                assetName = fileName;
                            } else {
                                assetName = audioFolder + "/" + fileName;
                            }
                            task.execute(getAssets().openFd(assetName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio40341InfoUpdater(this, item));
                            }
                        }
                    } else {
                        UriLoadTask task = new UriLoadTask(updateListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.getUri()});
                    }
                }
            } else{
                // With no item to look up, the failure runnable is posted rather than run inline,
                // so it runs after the dialog has been prepared.
                if (handler != null) {
                    handler.post(new Radio40341InfoFailure(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    /**
     * Stores the first visible row and its pixel top so bindList can restore the exact scroll,
     * plus the playback state name and current index when a playlist exists. For an empty list
     * getChildAt(0) is null, giving a top of 0.
     */
    private void saveListState() {
        int index = getListView().getFirstVisiblePosition();
        View itemView = getListView().getChildAt(0);
        int top = itemView == null ? 0 : itemView.getTop();
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Play, pause and stop go to the service whenever it is bound. Previous and next go to the
     * service only while it plays this playlist; otherwise they move this playlist's current index
     * and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                resumePlayback();
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingHere()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingHere()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from getPlaylistMode's choice
                // of playlist, service or default.
                if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the cycle
                // starts at OFF, and ONE_TRACK is set on the service alone.
                switch ((playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(RepeatMode.OFF, "Repeat is off.");
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
