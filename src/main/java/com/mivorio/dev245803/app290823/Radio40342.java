/*
 * Activity that lists one radio playlist with play, pause and stop controls. It binds an
 * AudioService for playback and an AudioCacheService for downloads. The playlist is either built
 * directly from resource arrays or, when expandable, obtained through Radio40342_PlaylistManager
 * load, expand and save requests whose answers return as broadcasts to the inner receivers.
 * onStart binds both services and registers three receivers; onStop saves the playlist, unbinds,
 * unregisters and drops cached views. Playback commands go out as startService intents built from
 * the service's action strings, while shuffle, repeat and the list scroll position are stored in
 * SharedPreferences.
 */
package com.mivorio.dev245803.app290823;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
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

/**
 * Implements View.OnClickListener for the control buttons. Many fields are package-visible because
 * the receivers, runnables and callbacks in this package read and write them directly.
 */
public class Radio40342 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeHelper.getThemeStyle, and the value
	 * is then used for the action bar style and the app name in share text.
	 */
	int themeId;
	private PlayerType playbackType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * onStop unbinds only while serviceBound is true. bindingStarted stops onStart and playTrack
	 * from starting a second bindService, and both flags are cleared together in onStop.
	 */
	boolean serviceBound = false;
	private boolean bindingStarted = false;
	/**
	 * These decide which context-menu entries onCreateContextMenu adds and which groups
	 * onContextItemSelected acts on. Of the four, only shareEnabled starts true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true, the share menu item gets a ShareActionProvider; when false, the item is removed
	 * from the menu.
	 */
	private boolean shareProviderEnabled = false;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand. It
	 * comes from the saved bundle, or is recomputed in onCreate, and it decides whether onRestart
	 * and onStop talk to the manager.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh menu item. It is set for expandable playlists and saved as
	 * NeedRefreshAction.
	 */
	private boolean needRefresh;
	/**
	 * While true, onPrepareDialog fills the info dialog and onCreate sends a maximum age of 0 when
	 * loading.
	 */
	boolean showingTrackInfo;
	private boolean configRetained;
	/**
	 * ListView state captured when the instance state is saved or restored; onResume applies it
	 * once and then clears it.
	 */
	private Parcelable listState;
	private View trackInfoView;
	/**
	 * Private and never assigned, so it stays 0 and adapter positions equal playlist indices.
	 */
	private int listOffset;
	CacheStore cacheStore;
	/**
	 * Results of the last track-info lookup. onPrepareDialog shows them in dialog 2, and they are
	 * carried through the saved bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the info text. onSaveInstanceState captures it only while the dialog shows,
	 * and buildTrackInfo resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Non-null while a lookup is pending. It is saved as GettingTrackInfo so that onCreate knows a
	 * lookup was running.
	 */
	AudioItem infoItem;
	/**
	 * The loader task started by onPrepareDialog for dialog 3; onDestroy cancels it.
	 */
	TrackInfoAsyncTask infoLoadTask;
	/**
	 * The screen's own playlist. It stays null until onCreate builds it or PlaylistManagerReceiver
	 * delivers one.
	 */
	Playlist playlist;
	Radio40342CacheSyncTask playlistTask;
	/**
	 * The last text passed to setTrackTitle, kept even when no title view exists. It is saved as
	 * StatusText and compared with no_track by the service receiver.
	 */
	String statusText;
	/**
	 * Null before the service connects and after onDestroy; most methods skip their service work
	 * while it is null.
	 */
	AudioService audioService;
	private Radio40342$AudioServiceReceiver audioServiceReceiver;
	boolean blinkVisible = false;
	private Radio40342$PlaylistManagerReceiver playlistManagerReceiver;
	TextView currentTimeView;
	SeekBar seekBar;
	/**
	 * Created in the constructor around a blink runnable. The receivers call startBlinking for
	 * Paused and stopBlinking for the other states.
	 */
	ProgressTracker progressTracker;
	/**
	 * Posted on currentTimeView one second later by updatePlaybackUi while the service is playing.
	 */
	Runnable progressUpdater;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Bound to the looper of the thread that constructs the activity; onPrepareDialog posts the
	 * info follow-up runnables through it.
	 */
	private final Handler handler = new Handler();
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ServiceConnection audioServiceConnection;
	/**
	 * onStart binds the cache service only while this is false; onStop unbinds it and clears the
	 * flag.
	 */
	boolean cacheBound;
	private Radio40342$SetRingtoneReceiver setRingtoneReceiver;
	private ServiceConnection cacheServiceConnection;
	/**
	 * While this is null, isTrackCached returns false and the download and delete actions fall
	 * back to service intents.
	 */
	AudioCacheService audioCacheService;
	
	/**
	 * Wires the runnables and both service connections to this instance before any lifecycle call.
	 * Setting themeId to -1 marks the theme as unresolved for onCreate.
	 */
	public Radio40342()
	{
		themeId = -1;
		playlistExpandable = false;
		progressTracker = new ProgressTracker(new Radio40342BlinkRunnable(this));
		progressUpdater = new Radio40342ProgressRunnable(this);
		audioServiceConnection = new Radio40342AudioConnection(this);
		cacheServiceConnection = new Radio40342CacheConnection(this);
	}
	
	/**
	 * Builds "<listening_to> Title (Artist, Album, Year)" and leaves empty parts out of the
	 * parentheses. For example, title "Song" with no artist, album "LP" and year "1999" gives
	 * "<listening_to> Song (LP, 1999)". With no title it uses prefix plus the item's URI.
	 * Returns "" for a null item, or when both the title and the URI are empty.
	 */
	private String buildNowPlayingText(AudioItem trackItem)
	{
		String nowPlaying = "";
		
		if (trackItem != null)
		{
			String prefix = this.getString(R.string.listening_to);
			String trackTitle = trackItem.getTitle();
			
			if (trackTitle != null && trackTitle.length() > 0)
			{
				nowPlaying = prefix + " " + trackTitle;
				String artistName = trackItem.getArtist();
				String albumName = trackItem.getAlbum();
				String year = trackItem.getYear();
				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				
				if (artistName != null && artistName.length() > 0)
				{
					hasArtist = true;
				}
				
				if (albumName != null && albumName.length() > 0)
				{
					hasAlbum = true;
				}
				
				if (year != null && year.length() > 0)
				{
					hasYear = true;
				}
				
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlaying += " (";
					
					if (hasArtist)
					{
						nowPlaying += artistName;
						
						if (hasAlbum)
						{
							nowPlaying += ", " + albumName;
						}
						
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						nowPlaying += albumName;
						
						if (hasYear)
						{
							nowPlaying += ", " + year;
						}
					}
					else if (hasYear)
					{
						nowPlaying += year;
					}
					
					nowPlaying += ")";
				}
				
				// A shareable URI goes after the details, for example "<listening_to> Song (LP,
				// 1999) <uri>". Only the branch that has a title checks isUriShareable.
				if (trackItem.isUriShareable())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying += " ";
					}
					
					nowPlaying += trackItem.getUri();
				}
			}
			else
			{
				// Without a title the URI is used as the text whether or not it is marked
				// shareable.
				trackTitle = trackItem.getUri();
				
				if (trackTitle != null && trackTitle.length() > 0)
				{
					nowPlaying = prefix + " " + trackItem.getUri();
				}
			}
		}
		
		return nowPlaying;
	}
	
	/**
	 * Needs mounted external storage and an attached playlist, and refuses items whose getTrackType().isLiveStream() is
	 * true. Every refusal ends in a long toast. The actual work is handed to SetRingtoneService,
	 * and its result comes back through SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int soundType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem selectedItem = null;
				
				// The position is checked with isValidIndex() before getItem() is called. An index that fails the
				// check leaves selectedItem null and shows the "could not get selected item"
				// toast.
				if (playlist.isValidIndex(position))
				{
					selectedItem = playlist.getItem(position);
				}
				
				if (selectedItem != null)
				{
					if (selectedItem.getTrackType().isLiveStream())
					{
						String unableText = this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, unableText, Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						// A null TelephonyManager counts as having a phone. Only ringtones need
						// one, so notification and alarm sounds go ahead on devices without a
						// phone.
						boolean havePhone = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
						
						if (havePhone || soundType != RingtoneManager.TYPE_RINGTONE)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app290823.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.mivorio.dev245803.app290823.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.mivorio.dev245803.app290823.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String unableText = this.getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, unableText, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Asks the playlist manager to load the cached JSON playlist, with maxAgeMillis sent as the
	 * maximum age; 86400000 ms is one day. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev245803.app290823.Radio40342.PlaylistManager.action.LOAD", null, this, Radio40342_PlaylistManager.class);
		// expandPlaylist and savePlaylist use this same file name, so load, expand and save all
		// work on one cached file.
		intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME", "Radio40342_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}
	
	/**
	 * Creates the PlaylistAdapter on the first call and afterwards only swaps its playlist, so the
	 * same adapter object survives reloads. It then restores the scroll position that
	 * savePlaybackState stored. A null list view skips all of this.
	 */
	void refreshList(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio40342);
				setListAdapter(adapter);
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)getListAdapter();
				
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null)
			{
				// getPreferences is this activity's own preference file, separate from the named
				// AudioActivity preferences that hold the modes. Defaults of 0 put the first row
				// at the top when nothing was saved.
				int index = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}
		}
	}
	
	/**
	 * False for a null or empty uri, or while the cache service is not bound. Otherwise it tests
	 * for a file at the path that audioCacheService.getFilePath gives for the uri.
	 */
	boolean isTrackCached(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Hands newPlaylist to the service while carrying over which track the service is on. A null
	 * service or a null newPlaylist makes this a no-op. If the service holds no playlist yet,
	 * newPlaylist is attached without any index or state transfer.
	 */
	void attachPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			
			if (audioPlaylist != null)
			{
				Playlist.beginSync();
				
				// When audioPlaylist.isIdentical(playlist) is false and audioPlaylist.matches(newPlaylist) is also
				// false, the method returns and the service keeps its current playlist.
				if (!audioPlaylist.isIdentical(playlist))
				{
					if (!audioPlaylist.matches(newPlaylist))
					{
						return;
					}
					
					int audioIndex = audioPlaylist.getCurrentIndex();
					
					// An index of -1, or one whose item fails AudioItem.isSameTrack against the service's
					// getCurrentItem(), is replaced. The new index comes from searching newPlaylist for it,
					// then for its URI. If it is null it is -1.
					if (audioIndex == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(audioIndex), audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						
						if (audioItem != null)
						{
							// Searches by item first and then, when that gives -1, by the item's
							// URI.
							audioIndex = newPlaylist.indexOf(audioItem);
							
							if (audioIndex == -1)
							{
								String audioUri = audioItem.getUri();
								audioIndex = newPlaylist.indexOf(audioUri);
							}
						}
						else
						{
							audioIndex = -1;
						}
					}
					
					// If the index is -1 or rejected by isValidIndex(), newPlaylist's own selection is left
					// as it is.
					if (newPlaylist.isValidIndex(audioIndex))
					{
						newPlaylist.setCurrentIndex(audioIndex);
					}
				}
				
				// Reached whenever the service already holds a playlist, including the case where
				// isIdentical(playlist) was true.
				newPlaylist.setPlaybackState(audioService.getState());
			}
			
			// Reached unless the early return above fired. Every setPlaylist in this class is
			// followed by refreshPlaylist.
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}
	
	/**
	 * Sets the mode on both the screen playlist and the service's playlist, which may be different
	 * objects. It stores the mode name under PLAYLIST_MODE and toasts a non-empty message; the
	 * menu path passes null and stays silent.
	 */
	private void setPlaylistMode(PlaylistMode newMode, String message)
	{
		Playlist audioPlaylist = null;
		
		if (playlist != null)
		{
			playlist.setPlaylistMode(newMode);
		}
		
		if (audioService != null)
		{
			audioPlaylist = audioService.getPlaylist();
		}
		
		if (audioPlaylist != null)
		{
			audioPlaylist.setPlaylistMode(newMode);
		}
		
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app290823.AudioActivity", MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			
			if (preferencesEditor != null)
			{
				preferencesEditor.putString("PLAYLIST_MODE", newMode.name());
				preferencesEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * Works like setPlaylistMode, but the service receives the mode through its own setRepeatMode
	 * rather than through its playlist. The name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode newMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(newMode);
		}
		
		if (playlist != null)
		{
			playlist.setRepeatMode(newMode);
		}
		
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app290823.AudioActivity", MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			
			if (preferencesEditor != null)
			{
				preferencesEditor.putString("REPEAT_MODE", newMode.name());
				preferencesEditor.commit();
			}
		}
		
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}
	
	/**
	 * From API 33 (TIRAMISU) registerReceiver takes an export flag, and RECEIVER_NOT_EXPORTED
	 * keeps other apps from sending to these receivers. Earlier releases use the two-argument
	 * form.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * One Toast is created lazily and reused, so each message replaces the text of that single
	 * Toast. Null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Shows exactly one of the play and pause buttons. Pause shows only when isPlaying is passed
	 * and this screen's playlist is the one in the service; for example, true while the service
	 * plays another playlist leaves play visible. Each button is looked up by ID only if onCreate
	 * did not find it.
	 */
	void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean show = false;
		
		if (isPlaying && isPlaylistPlaying())
		{
			show = true;
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (show)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (show)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The view is looked up lazily; if it cannot be found, the call changes nothing.
	 */
	void setCurrentTime(String time)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Selects the position in the screen playlist, gives the whole playlist to the service and
	 * starts its play action with TRACK_INDEX. The item is read from the adapter, whose positions
	 * equal playlist indices. A null item or a missing service stops here, after the index has
	 * already been set.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		
		AudioItem selectedItem = (AudioItem)getListAdapter().getItem(position);
		
		if (selectedItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app290823.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached view makes updatePlaybackUi fetch the title from the service
			// again.
			trackTitleView = null;
			
			// If no binding exists yet, the same play intent is used to bind; otherwise the UI is
			// refreshed at once.
			if (!serviceBound)
			{
				bindingStarted = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * statusText is updated even when the view cannot be found, so the text still reaches
	 * onSaveInstanceState and the no_track comparisons.
	 */
	void setTrackTitle(String text)
	{
		statusText = text;
		
		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Maps the three RingtoneManager types to display names. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		String typeName;
		
		switch (soundType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeName = this.getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = this.getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeName = this.getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		
		return typeName;
	}
	
	/**
	 * Unlike the direct build in onCreate, the builder here gets no resources. The four resource
	 * array IDs travel as extras for the manager, and SAVE_AFTER_EXPANDING asks it to write the
	 * result to the shared JSON file. The spinner starts only after the request has been sent. A
	 * null build shows a toast and redisplays the current list.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev245803.app290823.Radio40342.PlaylistManager.action.EXPAND", null, this, Radio40342_PlaylistManager.class);
		Playlist newPlaylist = new PlaylistBuilder(this)
			.setPath("Radio40342/radio_playlist_290823_245803_40342")
			.setExpandMode(ExpandMode.AUTOMATIC)
			.setPlaylistMode(getPlaylistMode())
			.setRepeatMode(RepeatMode.OFF)
			.setClassName(this.getClass().getName())
			.build();
		
		if (newPlaylist != null)
		{
			intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST", newPlaylist);
			intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILES_RES_ID", R.array.Radio40342_track_files);
			intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio40342_track_titles);
			intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio40342_track_descriptions);
			intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio40342_track_types);
			intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME", "Radio40342_playlist.json");
			intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		}
		else
		{
			Toast.makeText(this, "Unable to expand playlist.", Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	/**
	 * Takes the mode from the screen playlist first, then from the service, and otherwise returns
	 * SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode playlistMode = null;
		
		if (playlistMode == null)
		{
			if (playlist != null)
			{
				playlistMode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				playlistMode = audioService.getPlaylistMode();
			}
			else
			{
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		
		return playlistMode;
	}
	
	/**
	 * Stores the first visible row and its pixel offset for refreshList. When a playlist exists,
	 * it also stores the playback state name and the current index. commit writes synchronously.
	 */
	private void savePlaybackState()
	{
		int index = getListView().getFirstVisiblePosition();
		View view = getListView().getChildAt(0);
		// The first child's top is negative when that row is partly scrolled off. For example, row
		// 12 shifted 30 px up saves listIndex 12 and listTop -30, and setSelectionFromTop later
		// restores exactly that. An empty list saves 0.
		int top = (view == null) ? 0 : view.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null)
		{
			SharedPreferences.Editor e = prefs.edit();
			
			if (e != null)
			{
				e.putInt("listIndex", index);
				e.putInt("listTop", top);
				
				if (playlist != null)
				{
					e.putString("playerState", playlist.getPlaybackState().name());
					int currentIndex = playlist.getCurrentIndex();
					e.putInt("currentTrack", currentIndex);
				}
				
				e.commit();
			}
		}
	}
	
	/**
	 * True only when both the service and the playlist exist and playlist.matches(audioService.getPlaylist()) is
	 * true. The service receiver ignores every broadcast while this is false.
	 */
	final boolean isPlaylistPlaying()
	{
		boolean playing = false;
		
		if (audioService != null && playlist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			
			if (playlist.matches(audioPlaylist))
			{
				playing = true;
			}
		}
		
		return playing;
	}
	
	/**
	 * Uses the service's title when isActive() is true, leaving out the no_track placeholder; otherwise
	 * it uses the playlist's current item. Falls back to "<listening_to> <app name>", which always
	 * contains a space, so the shared text is never empty.
	 */
	private Intent buildShareIntent()
	{
		String nowPlayingText = "";
		
		if (audioService != null && audioService.isActive())
		{
			String trackTitle = audioService.getNowPlayingText();
			
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track)))
			{
				String prefix = this.getString(R.string.listening_to);
				nowPlayingText = prefix + " " + trackTitle;
			}
			
			AudioItem audioItem = audioService.getCurrentItem();
			
			// While the service is active, the URI is added only for shareable items, even when no
			// title was found.
			if (audioItem != null && audioItem.isUriShareable())
			{
				if (nowPlayingText.length() > 0)
				{
					nowPlayingText += " ";
				}
				
				nowPlayingText += audioItem.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			AudioItem audioItem = playlist.getCurrentItem();
			nowPlayingText = buildNowPlayingText(audioItem);
		}
		
		if (nowPlayingText.length() == 0)
		{
			String appName = ThemeHelper.getTitle(this, themeId);
			nowPlayingText = this.getString(R.string.listening_to) + " " + appName;
		}
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
		return shareIntent;
	}
	
	/**
	 * onCreate can run before onCreateOptionsMenu has created the refresh item. In that case the
	 * request is recorded in startProgressWhenReady, and onCreateOptionsMenu replays it.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}
	
	/**
	 * Also cancels a pending request, so a spinner asked for before the menu existed does not
	 * appear later.
	 */
	final void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Acts only while isPlaylistPlaying() is true. When getPosition() returns -1 the clock shows "0:00".
	 * While isPlaying() is true, progressUpdater is posted on the time view to run after 1000 ms.
	 */
	final void updatePlaybackUi()
	{
		if (audioService != null && isPlaylistPlaying())
		{
			if (audioService.isActive())
			{
				// The title is fetched from the service only when the cached view is null, as it
				// is after playTrack or onStop.
				if (trackTitleView == null)
				{
					String trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}
				
				int position = audioService.getPosition();
				
				if (position != -1)
				{
					setCurrentTime(FormatUtils.formatDuration(position));
				}
				else
				{
					setCurrentTime("0:00");
				}
				
				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTime("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Sends the playlist to the manager's SAVE action under the shared file name.
	 */
	final void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev245803.app290823.Radio40342.PlaylistManager.action.SAVE", null, this, Radio40342_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME", "Radio40342_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST", playlist);
		startService(intent);
	}
	
	/**
	 * Playback resumes as the play button starts it: the service gets this playlist and plays its
	 * current index.
	 */
	void play()
	{
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// With no playlist, index 0 is requested.
			int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.mivorio.dev245803.app290823.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.mivorio.dev245803.app290823.extra.PLAYER_TYPE", 3);
			startService(intent);
		}
	}
	
	/**
	 * Every playlist this screen builds or receives has repeat off.
	 */
	RepeatMode defaultRepeatMode()
	{
		return RepeatMode.OFF;
	}
	
	/**
	 * Without the cache service, isTrackCached reads false and the context actions use intents.
	 */
	void onCacheServiceLost()
	{
		audioCacheService = null;
		BaseAdapter adapter = (BaseAdapter)getListAdapter();
		
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The three steps of showing a lookup result: the task is done, the item is done (so
	 * onSaveInstanceState no longer saves a running lookup), and the info text opens at the top.
	 */
	void beginTrackInfoDisplay()
	{
		infoLoadTask = null;
	}
	
	void completeTrackInfoDisplay()
	{
		infoItem = null;
	}
	
	void buildTrackInfo()
	{
		trackInfoScrollY = 0;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		AnalyticsHelper.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Play, pause and stop go to the service. Previous and next go to the service only while it
	 * plays this playlist; otherwise they move the screen playlist's selection and redraw the
	 * list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			
			if (id == R.id.play)
			{
				play();
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlaylistPlaying())
				{
					// isPlaylistPlaying() being true implies that audioService is non-null here.
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				// Any mode other than SEQUENTIAL counts as shuffle on, so a tap in that case
				// switches to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE, "Shuffle is on.");
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL, "Shuffle is off.");
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				// With no playlist the cycle starts from OFF, so the first tap asks for ONE_TRACK.
				// The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				RepeatMode currentMode = (playlist != null) ? playlist.getRepeatMode() : RepeatMode.OFF;
				
				switch (currentMode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, "Repeating current song.");
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, "Repeating all songs.");
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, "Repeat is off.");
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * The item ID carries the adapter position set in onCreateContextMenu, and the group ID
	 * selects the action. Groups 1 to 3 set sounds, 4 shares, 6 opens the info lookup, 11 to 13
	 * download or cancel, 14 and 15 play, 16 and 17 pause or stop the current track only, 18
	 * resets the stored progress, and 19 deletes the cached file. Unknown groups are passed to
	 * super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean done = false;
		int position = item.getItemId();
		
		// INVALID_POSITION is -1; an item carrying it goes straight to super.
		if (position != AdapterView.INVALID_POSITION)
		{
			position += listOffset;
			
			Intent intent;
			String shareText;
			int groupId = item.getGroupId();
			
			switch (groupId)
			{
			case 1:
				if (ringtoneEnabled)
				{
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled)
				{
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled)
				{
					setAsSound(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				if (shareEnabled)
				{
					intent = null;
					
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(position);
						
						if (selectedItem != null)
						{
							shareText = buildNowPlayingText(selectedItem);
							
							// This is the same fallback text buildShareIntent uses when the item
							// has neither a title nor a URI.
							if (shareText.length() == 0)
							{
								String appName = ThemeHelper.getTitle(this, themeId);
								shareText = this.getString(R.string.listening_to) + " " + appName;
							}
							
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_attached_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					
					if (selectedItem != null)
					{
						selectedItem.getTrackType().isLiveStream();
						infoItem = selectedItem;
						// Dialog 3 is the progress dialog, and onPrepareDialog starts the loader
						// for infoItem when it opens.
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					
					// Downloads only items where isDownloadable() is true and the track is no live stream. A bound cache
					// service is called directly; otherwise a DOWNLOAD intent starts it. Group 11
					// asks for autoplay and group 12 does not.
					if (selectedItem != null && selectedItem.isDownloadable())
					{
						if (!selectedItem.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(selectedItem.getUri(), false, true);
							}
							else
							{
								Intent serviceIntent = new Intent("com.mivorio.dev245803.app290823.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev245803.app290823.extra.FROM_URI", selectedItem.getUri());
								serviceIntent.putExtra("com.mivorio.dev245803.app290823.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					
					if (selectedItem != null && selectedItem.isDownloadable())
					{
						if (!selectedItem.getTrackType().isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(selectedItem.getUri(), false, false);
							}
							else
							{
								Intent serviceIntent = new Intent("com.mivorio.dev245803.app290823.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev245803.app290823.extra.FROM_URI", selectedItem.getUri());
								serviceIntent.putExtra("com.mivorio.dev245803.app290823.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					
					if (selectedItem != null)
					{
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				break;
			case 14:
				playTrack(position);
				break;
			case 15:
				playTrack(position);
				break;
			case 16:
				if (audioService != null && playlist != null)
				{
					// Acts only when playlist.matches(audioService.getPlaylist()) and playlist.isCurrentIndex(position) are
					// both true.
					boolean requestPause = playlist.matches(audioService.getPlaylist());
					requestPause = requestPause && playlist.isCurrentIndex(position);
					
					if (requestPause)
					{
						audioService.refreshPlaylist();
						audioService.setAutoResume(false);
						Intent intent2 = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent2);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null)
				{
					boolean requestStop = playlist.matches(audioService.getPlaylist());
					requestStop = requestStop && playlist.isCurrentIndex(position);
					
					if (requestStop)
					{
						audioService.refreshPlaylist();
						audioService.setAutoResume(false);
						Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent2);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean itemPlaying = playlist.matches(audioService.getPlaylist());
					itemPlaying = itemPlaying && playlist.isCurrentIndex(position);
					boolean rebuild = false;
					
					if (itemPlaying)
					{
						audioService.refreshPlaylist();
						audioService.setAutoResume(false);
						audioService.resetPlayer();
						
						if (audioCacheService != null)
						{
							String itemUri = playlist.getTrackAt(position);
							audioCacheService.setProgress(itemUri, 0);
						}
						
						rebuild = true;
					}
					else if (audioCacheService != null)
					{
						// For an item that is not the service's current track, only the stored
						// progress is reset and the player is left alone.
						String itemUri = playlist.getTrackAt(position);
						audioCacheService.setProgress(itemUri, 0);
						rebuild = true;
					}
					
					if (rebuild)
					{
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null)
				{
					AudioItem selectedItem = playlist.getItem(position);
					
					if (selectedItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCached(selectedItem.getUri());
						}
						else
						{
							Intent serviceIntent = new Intent("com.mivorio.dev245803.app290823.AudioCache.action.DELETE", null, this, AudioCacheService.class);
							String uriString = selectedItem.getUri();
							serviceIntent.putExtra("com.mivorio.dev245803.app290823.extra.FROM_URI", uriString);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			
			done = true;
		}
		else
		{
			done = super.onContextItemSelected(item);
		}
		
		return done;
	}
	
	/**
	 * Inflates the controls into the stub, wires the buttons, applies the theme and restores the
	 * saved dialog and title state, then obtains a playlist. If a manager request is already
	 * running, it only restores the expandable and refresh flags and shows the spinner during an
	 * expansion.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID makes the inflated layout keep its own root ID rather than taking a new
			// one.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			
			if (inflatedView == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		
		if (themeId == -1)
		{
			themeId = ThemeHelper.getThemeStyle(this);
		}
		
		ActionBar ab = getSupportActionBar();
		
		if (ab != null)
		{
			ThemeHelper.setHomeAsUp(ab, false);
			ThemeHelper.applyStyle(ab, themeId);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		
		if (backgroundImage != null)
		{
			backgroundImage.setImageResource(R.drawable.radio40342_background_image);
		}
		
		boolean gettingTrackInfo = false;
		
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (infoItem != null)
			{
				gettingTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// When Radio40342_PlaylistManager.isLoadingOrExpanding(this) is false, an expandable playlist is loaded from
		// the JSON cache. Any other playlist is built directly from the resource arrays.
		if (!Radio40342_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio40342_track_types, R.array.Radio40342_track_files);
			
			if (playlistExpandable)
			{
				needRefresh = true;
				long maxAgeMillis = Radio40342_PlaylistManager.DEFAULT_MAX_AGE_MSECS;
				
				// An open info dialog or a pending lookup makes the load request send a maximum
				// age of 0.
				if (showingTrackInfo || gettingTrackInfo)
				{
					maxAgeMillis = 0;
				}
				
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				PlaylistMode playlistMode = getPlaylistMode();
				playlist = new PlaylistBuilder(this)
					.setPath("Radio40342/radio_playlist_290823_245803_40342")
					.setResources(this, R.array.Radio40342_track_files, R.array.Radio40342_track_titles, R.array.Radio40342_track_descriptions, R.array.Radio40342_track_types)
					.setExpandMode(ExpandMode.AUTOMATIC)
					.setPlaylistMode(playlistMode)
					.setRepeatMode(RepeatMode.OFF)
					.setClassName(this.getClass().getName())
					.build();
				refreshList(listView);
			}
		}
		else
		{
			// After a configuration change the bundle has already restored playlistExpandable and
			// needRefresh, so they are recomputed only on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio40342_track_types, R.array.Radio40342_track_files);
				needRefresh = playlistExpandable;
			}
			
			if (Radio40342_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		
		// Hardware volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AnalyticsHelper.onCreate(this);
		AppInitializer.init(this);
	}
	
	/**
	 * Items use info.position, the raw adapter position, as their ID, and onContextItemSelected
	 * adds listOffset back. Only groups 1 to 4 and 6 are created here. An invalid index adds no
	 * items and sets no header.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int position = info.position + listOffset;
		
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem selectedItem = playlist.getItem(position);
				
				if (selectedItem != null)
				{
					menu.setHeaderTitle(selectedItem.getTitle());
					menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (ringtoneEnabled)
				{
					menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
				}
				
				if (notificationEnabled)
				{
					menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
				}
				
				if (alarmEnabled)
				{
					menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
				}
				
				if (shareEnabled)
				{
					menu.add(4, info.position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	/**
	 * ID 0 comes from DialogFactory. ID 2 is the track info dialog, whose inflated view is kept in
	 * trackInfoView for onPrepareDialog and onSaveInstanceState. ID 3 is the indeterminate lookup
	 * progress dialog. Other IDs go to super.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		
		switch (id)
		{
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(R.string.ok, new Radio40342OkListener(this))
				.setOnCancelListener(new Radio40342DismissListener(this))
				.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(this.getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new Radio40342CancelListener(this));
			dialog = progressDialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareProviderEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			
			if (menuItem != null)
			{
				ShareActionProvider shareProvider = (ShareActionProvider)menuItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				// The share intent is captured when the menu is built, so it reflects the track
				// playing at that moment.
				Intent shareIntent = buildShareIntent();
				shareProvider.setShareIntent(shareIntent);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// Removing the item also sets refreshMenuItem to null, so later spinner requests only
		// record startProgressWhenReady.
		if (!needRefresh)
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		else
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady)
			{
				showRefreshProgress();
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels a running lookup, drops the service reference and clears both drawables of the
	 * background image so the view no longer holds them.
	 */
	@Override
	protected void onDestroy()
	{
		AnalyticsHelper.onDestroy(this);
		super.onDestroy();
		
		if (infoLoadTask != null)
		{
			infoLoadTask.cancel(true);
			infoLoadTask = null;
		}
		
		infoItem = null;
		audioService = null;
		
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Plays the tapped row; a negative playlist index is ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		int trackPosition = position + listOffset;
		
		if (trackPosition >= 0)
		{
			playTrack(trackPosition);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		switch (item.getItemId())
		{
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, so refreshList can restore it when
			// the expanded playlist arrives.
			savePlaybackState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);
			handled = true;
			break;
		// The shuffle items do not set handled, so ThemeHelper.handleOptionsItem and super also see them.
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		// Repeat items count as handled only when a playlist exists; otherwise they also reach
		// ThemeHelper and super.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track_available, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		
		// Because of short-circuiting, ThemeHelper and super see only the items not handled above.
		handled = handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		return handled;
	}
	
	/**
	 * Scroll and playback state are saved on every pause, so refreshList has a position to restore
	 * on the next display.
	 */
	@Override
	protected void onPause()
	{
		AnalyticsHelper.pauseSession();
		AnalyticsHelper.onPause(this);
		super.onPause();
		savePlaybackState();
		configRetained = false;
	}
	
	/**
	 * For dialog 2, the title falls back to no_title. Artist, album, year, shoutcast and
	 * description each have a heading, a divider and a text view; all three are shown with the
	 * value, or all hidden when the value is null or empty. For dialog 3, a loader task is chosen
	 * and started for infoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				
				if (textView != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						textView.setText(trackInfoTitle);
					}
					else
					{
						textView.setText(this.getString(R.string.no_title));
					}
				}
				
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						
						if (scrollView != null)
						{
							// Posted to the scroll view's queue, so it runs after the current
							// layout pass.
							scrollView.post(new Radio40342ScrollRunnable(this, scrollView));
						}
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Copied to a local because the failure path clears the field but still passes the
			// item to Radio40342InfoUpdater.
			AudioItem infoItem = this.infoItem;
			
			if (infoItem != null)
			{
				// The loader is chosen by item kind: RingtoneLoadTask for a live stream,
				// AssetFileLoadTask for an asset, and UriLoadTask otherwise.
				if (infoItem.getTrackType().isLiveStream())
				{
					this.infoItem = infoItem;
					Radio40342StatusCallback callback = new Radio40342StatusCallback(this, infoItem);
					RingtoneLoadTask task = new RingtoneLoadTask(callback);
					this.infoLoadTask = task;
					task.execute(new String[] { infoItem.getUri() });
				}
				else
				{
					this.infoItem = infoItem;
					Radio40342InfoCallback callback = new Radio40342InfoCallback(this, infoItem);
					
					if (infoItem.isAsset())
					{
						AssetFileLoadTask task = new AssetFileLoadTask(callback);
						this.infoLoadTask = task;
						
						try
						{
							String filename = infoItem.getUri();
							String assetFolder = playlist.getFolder();
							
							// A null or empty folder means the URI alone is the asset path; for
							// example, folder "music" and URI "a.mp3" open "music/a.mp3".
							if (assetFolder != null && !"".equals(assetFolder))
							{
								filename = assetFolder + "/" + filename;
							}
							
							AssetFileDescriptor afd = this.getAssets().openFd(filename);
							task.execute(new AssetFileDescriptor[] { afd });
						}
						catch (IOException ex)
						{
							// If the asset cannot be opened, the task and item fields are cleared
							// and the updater is posted with the local item.
							ex.printStackTrace();
							this.infoLoadTask = null;
							this.infoItem = null;
							
							if (handler != null)
							{
								handler.post(new Radio40342InfoUpdater(this, infoItem));
							}
						}
					}
					else
					{
						UriLoadTask task = new UriLoadTask(callback);
						this.infoLoadTask = task;
						task.execute(new String[] { infoItem.getUri() });
					}
				}
			}
			else if (handler != null)
			{
				// With no pending item, a failure runnable is posted instead of starting a loader.
				handler.post(new Radio40342InfoFailure(this));
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Acts only for expandable playlists. An EXPANDED status triggers a fresh expansion and SAVED
	 * reloads from the cache file; other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AnalyticsHelper.restartSession();
			PlaylistStatus playlistStatus = Radio40342_PlaylistManager.readStatus(this);
			
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				// Cache expiration age of 24 hours
				loadPlaylist(Radio40342_PlaylistManager.DEFAULT_MAX_AGE_MSECS);
			}
		}
	}
	
	/**
	 * listState is held here until onResume applies it to the list view.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (listState != null)
		{
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		AnalyticsHelper.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Everything stored here except listState is read back in onCreate; listState is read by
	 * onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		
		if (infoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", infoItem);
		}
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null)
			{
				// The scroll offset is saved only while the info dialog shows; otherwise onCreate
				// reads the default 0.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the audio service with a START intent unless it is bound or a bind is under way, and
	 * binds the cache service. Each receiver is registered only while its field is null, so a
	 * second onStart before onStop does not register it twice. The closing updatePlaybackUi does
	 * nothing until the service is connected and playing this playlist.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		AnalyticsHelper.onStart(this);
		ThemeHelper.updateStyle(getSupportActionBar(), themeId);
		playbackType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindingStarted)
		{
			bindingStarted = true;
			Intent intent = new Intent("com.mivorio.dev245803.app290823.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app290823.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		if (!cacheBound)
		{
			bindService(new Intent("com.mivorio.dev245803.app290823.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app290823.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app290823.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app290823.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app290823.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app290823.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio40342$AudioServiceReceiver(this);
			
			if (audioServiceReceiver != null)
			{
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app290823.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app290823.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio40342$SetRingtoneReceiver(this);
			
			if (setRingtoneReceiver != null)
			{
				registerAppReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app290823.Radio40342.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app290823.Radio40342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app290823.Radio40342.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app290823.Radio40342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app290823.Radio40342.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio40342$PlaylistManagerReceiver(this);
			
			if (playlistManagerReceiver != null)
			{
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}
		
		updatePlaybackUi();
	}
	
	/**
	 * Cancels the sync task, unbinds both services and unregisters the receivers, setting each
	 * field to null so onStart recreates them. It also drops the cached title and seek bar views
	 * and hides the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// An expandable playlist is saved unless Radio40342_PlaylistManager.isSavingOrExpanding(this) is true.
		if (playlistExpandable && !Radio40342_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		
		if (playlistTask != null)
		{
			playlistTask.cancel(true);
			playlistTask = null;
		}
		
		if (serviceBound)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindingStarted = false;
		}
		
		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// This makes setTrackTitle and the Stopped handler look the views up again after the next
		// start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
		AnalyticsHelper.stopSession();
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
}
