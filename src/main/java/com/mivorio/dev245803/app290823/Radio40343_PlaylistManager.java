/*
 * Loads, expands and saves playlists on the IntentService worker thread and reports each outcome
 * by broadcast. onStartCommand runs on the main thread and acts on ACTION_CANCEL at once by
 * flagging the current serializer and builder, then queues every intent for onHandleIntent.
 * onHandleIntent sends LOAD to loadPlaylist, builds EXPAND results with a PlaylistBuilder fed from
 * four string-array resources (optionally followed by a save), and sends SAVE to savePlaylist.
 * Each status change goes through updateStatus, which stores it both in a field and in private
 * SharedPreferences, so the static is* helpers can query progress from another component without
 * binding.
 */
package com.mivorio.dev245803.app290823;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio40343_PlaylistManager extends IntentService {
	/**
	 * Intent actions the service accepts; CANCEL is acted on in onStartCommand, the others in
	 * onHandleIntent.
	 */
	public static final String ACTION_SAVE = "com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.action.EXPAND";
	
	public static final String ACTION_CANCEL = "com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.action.CANCEL";
	
	public static final String EXTRA_PLAYLIST = "com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev245803.app290823.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app290823.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app290823.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app290823.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app290823.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app290823.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app290823.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Result actions; receivers match a result to its request by the EXTRA_FILENAME or
	 * EXTRA_PLAYLIST_ID extra.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app290823.Radio40343.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Preference file shared by readStatus and updateStatus; both must use the same name and key
	 * for the static queries to see writes.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev245803.app290823.Radio40343.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, the maximum age used when a LOAD intent has no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Written on the main thread by ACTION_CANCEL and read on the worker thread, hence volatile;
	 * this class never sets it back to false.
	 */
	private volatile boolean mCancelled;
	/**
	 * Replaced for each load or save so that cancel and onDestroy, on the main thread, reach the
	 * object currently in use.
	 */
	private volatile PlaylistSerializer mPlaylistSerializer;
	private volatile PlaylistBuilder mPlaylistBuilder;
	/**
	 * In-memory copy of the last status written by updateStatus; onDestroy reads it to decide
	 * whether to spare a save.
	 */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	
	public Radio40343_PlaylistManager() {
		super("Radio40343_PlaylistManager");
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during expansion both return
	 * true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.LOADING == status ||
			   PlaylistStatus.EXPANDING == status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == readStatus(context);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return PlaylistStatus.SAVING == status ||
			   PlaylistStatus.EXPANDING == status;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. The stored string must be a PlaylistStatus
	 * name, because valueOf throws IllegalArgumentException otherwise; updateStatus only writes
	 * status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus rval = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			rval = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			Log.v("PlaylistManager", "got Status from prefs: " + rval);
		}
		
		return rval; 
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// a save in progress is left to finish
		if (PlaylistStatus.SAVING != mStatus) { 
			if (mPlaylistSerializer != null && (mPlaylistSerializer.isPending() || mPlaylistSerializer.isInProgress()))
				mPlaylistSerializer.cancelState = CancelState.CANCELLED; 
		}

		// Unlike the serializer, a pending or running builder is cancelled whatever the status.
		if (mPlaylistBuilder != null && (mPlaylistBuilder.isPending() || mPlaylistBuilder.isInProgress())) 
			mPlaylistBuilder.cancel();

		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier intent. The cancel intent is still passed to
	 * super and later reaches onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;

		if (intent != null) {
			action = intent.getAction();
			Log.v("PlaylistManager", "onStartCommand() - action: " + action);

			if (ACTION_CANCEL.equals(action)) {
				mCancelled = true;

				if (mPlaylistSerializer != null) 
					mPlaylistSerializer.cancelState = CancelState.CANCELLED; 

				if (mPlaylistBuilder != null) 
					mPlaylistBuilder.cancel();

				// Stopping leads to onDestroy, which repeats its own cancellation checks.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;

		if (intent != null) {
			action = intent.getAction();
			Log.v("PlaylistManager", "onHandleIntent() - action: " + action);

			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS); 

				if (filename != null && !"".equals(filename)) {
					Log.v("PlaylistManager","handleLoading: \"" + filename + "\", " + maxAge + ", mCancelled: " + mCancelled);
					playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a load that finished but was
					// cancelled still reports CANCELLED_LOADING. A builder left from an earlier
					// EXPAND in this instance is also consulted.
					if (mCancelled || (mPlaylistSerializer != null && mPlaylistSerializer.isCancelled()) || (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						Log.v("PlaylistManager","broadcastLoaded(), status: " + mStatus);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_PLAYLIST, playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
					else {
						// EXTRA_STATUS holds what loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Log.v("PlaylistManager","broadcastNotLoaded(), status: " + mStatus);
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, mStatus.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				}
				else {
					// Missing or empty filename; broadcastError adds the filename extra only when
					// it is non-null, so an empty string is still sent.
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist unexpanded = intent.getParcelableExtra(EXTRA_PLAYLIST);
				Playlist playlist = null;
				String filename = null;
				String playlistId = null;
				boolean saveAfterExpanding = false;
				
				if (unexpanded != null) {
					playlistId = unexpanded.getId();
					// Each resource id defaults to 0 when its extra is absent.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test because !"".equals(null) is true;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) &&
										 (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Log.v("PlaylistManager","handleExpanding: \"" + filename + "\", mCancelled: " + mCancelled);
					
					// A cancel that arrived before expansion started skips the build entirely.
					if (mCancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpanded.getId());
						return;
					}
					else if (unexpanded != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Assigning the field before building lets a concurrent cancel reach
							// this builder.
							mPlaylistBuilder = new PlaylistBuilder(unexpanded.getId(), unexpanded.getActivityClassName());
							if (mPlaylistBuilder != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Mode, repeat mode and current index come from the unexpanded
								// playlist; the tracks come from the four resource arrays.
								playlist = mPlaylistBuilder.setPlaylistMode(unexpanded.getPlaylistMode())
									.setRepeatMode(unexpanded.getRepeatMode())
									.setCurrentIndex(unexpanded.getCurrentIndex())
									.setTrackData(files, titles, descriptions, trackTypes)
									.build();

								Log.v("PlaylistManager","playlist ID = " + unexpanded.getId() + ", activityClassName = " + unexpanded.getActivityClassName());
								Log.v("PlaylistManager","mPlaylistBuilder ID = " + mPlaylistBuilder.getId());
							}
						}
					}

					// As with loading, cancellation wins over a built result.
					if (mPlaylistBuilder != null && mPlaylistBuilder.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						Log.v("PlaylistManager","broadcastExpanded(), status: " + mStatus);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_PLAYLIST, playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
							sendBroadcast(broadcast);
						}

						// Saving comes after the EXPANDED broadcast, so status moves EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) 
							savePlaylist(playlist, filename);
					}
					else {
						// Reached when no playlist was built, for example when getResources
						// returned null.
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// No playlist parcel, so no id can be included in the error.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored before savePlaylist checks its arguments, so onDestroy spares
				// the serializer even for a request that is about to be rejected.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(intent.getParcelableExtra(EXTRA_PLAYLIST), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when it loaded and is fresh; otherwise null, with status left as
	 * STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the serializer was cancelled without
	 * failing.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Log.v("PlaylistManager","loadSavedPlaylist: \"" + filename + "\", " + maxAge);
		Playlist playlist = null;
		Log.v("PlaylistManager", "Checking for playlist: " + filename);
		mPlaylistSerializer = new PlaylistSerializer();

		if (mPlaylistSerializer != null) {
			try {
				// Taking the time before load keeps the load duration out of the measured age.
				long now = System.currentTimeMillis();

				mPlaylistSerializer.load(this, filename);

				if (!mPlaylistSerializer.isCancelled() && !mPlaylistSerializer.hasFailed()) {
					Log.v("PlaylistManager", "mPlaylistSerializer ID = " + mPlaylistSerializer.playlistId);
					// Example: saved 30 minutes ago gives age 1,800,000 ms, below the default
					// 86,400,000, so the playlist is fresh. A negative age, with timeSaved after
					// now, is treated as stale.
					long age = now - mPlaylistSerializer.timeSaved;

					// a maxAge of zero or less disables the staleness check
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						Log.v("PlaylistManager", "Playlist deemed stale, age: " + age + "ms, rejected: " + filename);
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = mPlaylistSerializer.getPlaylist(this);
						Log.v("PlaylistManager", "Playlist deemed fresh, age: " + age + "ms, loaded: " + filename);
						updateStatus(PlaylistStatus.FRESH);
					}
				}
				else if (mPlaylistSerializer.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException VAVAVOOM) {
				Log.w("PlaylistManager","File not found, VAVAVOOM: " + filename);
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	/**
	 * Every path except a successful save falls through to ERROR_SAVING, including a null
	 * playlist, a null or empty filename, and an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		Log.v("PlaylistManager","savePlaylist(), filename: " + filename);
		Log.v("PlaylistManager","playlist: " + playlist);

		if (playlist != null && filename != null && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);
			Log.v("PlaylistManager","Saving playlist to: \"" + filename + "\"");
			// Replacing the field lets onDestroy and cancel see this serializer; this method
			// itself never checks cancelState.
			mPlaylistSerializer = new PlaylistSerializer(playlist);
			Log.v("PlaylistManager", "playlist ID = " + playlist.getId());
			Log.v("PlaylistManager", "mPlaylistSerializer ID = " + mPlaylistSerializer.playlistId);

			if (mPlaylistSerializer != null) {
				try {
					mPlaylistSerializer.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					Log.v("PlaylistManager","broadcastSaved(), status: " + mStatus);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					// Returning here is what skips the error reporting below.
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first so a broadcast built right after sees the new value. commit() writes
	 * synchronously, so readStatus in another component sees the status once this returns.
	 */
	private void updateStatus(PlaylistStatus status) {
		mStatus = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}  
	}

	/**
	 * EXTRA_STATUS comes from mStatus, so callers must call updateStatus before this; each caller
	 * in this class does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Log.v("PlaylistManager","broadcastError(), status: " + mStatus);
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, mStatus.name());

		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);

		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(broadcast);
	}
}
