/*
 * Runs playlist load, expand and save requests from intents one at a time on the IntentService
 * worker thread, and reports each outcome as a broadcast. onHandleIntent dispatches by action to
 * handleLoading (through loadSavedPlaylist), handleExpanding or savePlaylist. Each step records
 * its progress with setStatus, which also writes the status into a private SharedPreferences file
 * so the static getStatus helpers can read it from any context. A CANCEL intent is acted on in
 * onStartCommand on the main thread: it sets the cancelled flag and marks the current serializer
 * or builder cancelled. The worker checks these marks after loading, and before and after
 * expanding.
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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist
 * loading/saving/expanding in a background thread, and communicating the result
 * back via broadcast Intents.
 */
public class Radio40341_PlaylistManager extends IntentService {

	/**
	 * Last status passed to setStatus; volatile because onDestroy reads it on the main thread
	 * while the worker thread writes it.
	 */
	private volatile PlaylistStatus			status					= PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent and never reset here, so any later LOAD or EXPAND handled by
	 * this instance is reported as cancelled.
	 */
	private volatile boolean				cancelled;

	/**
	 * Serializer of the most recent load or save, kept in a field so CANCEL and onDestroy can mark
	 * it cancelled from the main thread.
	 */
	private volatile PlaylistSerializer		serializer;

	/**
	 * Builder of the most recent expand; handleLoading also checks its cancel state.
	 */
	private volatile PlaylistBuilder		builder;

	public Radio40341_PlaylistManager() {
		// The name given to the superclass names the worker thread.
		super("Radio40341_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the filename is checked, so it is briefly visible
				// even for a request that is then rejected.
				setStatus(PlaylistStatus.LOADING);
				// Get the basename of the playlist file to load
				final String basename = intent.getStringExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME");
				// Get the max age in milliseconds of the saved playlist to allow
				final long maxAge = intent.getLongExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A null or empty basename is rejected. maxAge defaults to 86400000 ms (24 × 60 ×
				// 60 × 1000, one day).
				if ((basename != null) && !"".equals(basename)) {
					handleLoading(basename, maxAge);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// broadcastError reads the status field, so the STATUS extra carries the
					// ERROR_LOADING just set.
					broadcastError(basename, null); // We don't have a useable playlistId here.
				}
			}
			else if ("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the playlist to expand
				Playlist playlist = intent.getParcelableExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST");

				if (playlist != null) {
					// get the int resId of the String[] resources to use
					int filesResId = intent.getIntExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String basename = intent.getStringExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME");
					// Saving needs both the flag and a basename other than ""; a null basename
					// passes this test, and savePlaylist then ends with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(basename))
							&& intent.getBooleanExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					handleExpanding(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId, basename,
							saveAfterExpanding);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null); // We don't have a useable playlistId here.
				}
			}
			else if ("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and does its own null and empty checks on both
				// extras.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = intent.getParcelableExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST");

				final String basename = intent.getStringExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, basename);
			}
			else if ("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread for each start request before the intent is queued, which is why
	 * CANCEL takes effect here while an earlier request is still running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if ("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (serializer != null) {
					// Marks the running serializer cancelled through its cancelState field.
					serializer.cancelState = CancelState.CANCELLED;
				}

				if (builder != null) {
					builder.cancel();
				}

				// Stopping the service also triggers onDestroy. The CANCEL intent is still queued
				// by super.onStartCommand, and onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(final Playlist playlist, final String basename) {
		if ((playlist == null) || (basename == null) || ("".equals(basename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(basename, null); // We don't have a useable playlistId here.
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the field makes a later CANCEL or onDestroy target this save.
			serializer = new PlaylistSerializer(playlist);

			try {
				if (serializer != null) {
					// On IOException the status becomes ERROR_SAVING and no PLAYLIST_SAVED
					// broadcast is sent.
					serializer.save(this, basename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(basename);
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(basename, null); // We don't have a useable playlistId here.
			}
		}
	}

	private Playlist loadSavedPlaylist(final String basename, final long maxAge) {
		Playlist playlist = null;

		serializer = new PlaylistSerializer();
		if (serializer != null) {
			try {
				// The clock is read before the file is loaded, so time spent reading does not
				// count toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				this.serializer.load(this, basename);
				// If the serializer reports cancelled or failed without throwing, playlist stays
				// null. A failure is ERROR_LOADING; handleLoading reports a cancel.
				if (!this.serializer.isCancelled()) {
					if (!this.serializer.hasFailed()) {
						long timeSaved = this.serializer.timeSaved;
						long delta = (currentTime - timeSaved);
						// With maxAge > 0, a playlist saved in the future (delta < 0) or older
						// than maxAge is rejected. For example, with maxAge 86400000 and timeSaved
						// 90000000 ms ago, delta exceeds maxAge and the result is STALE with a
						// null playlist. A maxAge of 0 or less turns the age check off.
						if ((maxAge > 0) && ((delta < 0) || (delta > maxAge))) {
							// The playlist is too old, ignore it
							setStatus(PlaylistStatus.STALE);
						}
						else {
							playlist = this.serializer.getPlaylist(this);

							setStatus(PlaylistStatus.FRESH);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
			catch (FileNotFoundException e) {
				// NOT_FOUND is left in status and reaches receivers through broadcastNotLoaded's
				// STATUS extra.
				Log.w("PlaylistManager", "File not found, VAVAVOOM: " + basename);
				setStatus(PlaylistStatus.NOT_FOUND);
				// playlist will remain null
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Non-null only on the FRESH path.
		return playlist;
	}

	private void broadcastSaved(final String basename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.broadcast.PLAYLIST_SAVED");
		// Android matches an Intent only against filters that list each of its categories, so
		// receivers must declare CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME", basename);
		sendBroadcast(intent);
	}

	private void broadcastExpanded(final Playlist expandedPlaylist) {
		// Nothing is sent for null; handleExpanding only calls this with a non-null playlist.
		if (expandedPlaylist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST", expandedPlaylist);
			intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
			sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(final String basename) {
		Intent intent = new Intent();

		intent.setAction("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
		intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME", basename);
		sendBroadcast(intent);
	}

	private void broadcastLoaded(final String basename, final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME", basename);
			sendBroadcast(intent);
		}
	}

	private void broadcastError(final String basename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.STATUS", status.name());
		// The filename and id extras are added only when known, so receivers may find either one
		// absent.
		if (basename != null) {
			intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME", basename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	private void handleLoading(final String basename, final long maxAge) {

		Playlist playlist = loadSavedPlaylist(basename, maxAge);
		// A load counts as cancelled if the service flag, the serializer or the builder reports
		// it. The builder may be left over from an earlier expand in this instance.
		if (!cancelled && ((serializer == null) || (!serializer.isCancelled())) && ((builder == null) || (!builder.isCancelled()))) {
			// Playlist was loaded, broadcast it
			if (playlist != null) {
				broadcastLoaded(basename, playlist);
			}
			// Playlist not loaded, broadcast failure
			else {
				broadcastNotLoaded(basename);
			}
		}
		else { // cancelled
			// Overwrites whatever status loadSavedPlaylist set, such as FRESH.
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(basename, null); // We don't have a useable playlistId here.
		}
	}

	private void handleExpanding(final Playlist playlist, final int filesResId, final int titlesResId,
			final int descriptionsResId, final int trackTypesResId, final String basename,
			final boolean saveAfterExpanding) {
		Playlist expandedPlaylist = null;
		// Checked before any resources are read. playlist is non-null here because onHandleIntent
		// calls this only with a non-null playlist.
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.getId());
			return;
		}
		else {
			if (playlist != null) {
				Resources resources = this.getResources();
				if (resources != null) {
					// expand the playlist with the track data resources via a PlaylistBuilder
					builder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());
					if (builder != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Mode, repeat mode and current index are copied from the input playlist.
						// The tracks come from the four resource arrays.
						expandedPlaylist = builder.setPlaylistMode(playlist.getPlaylistMode())
								.setRepeatMode(playlist.getRepeatMode())
								.setCurrentIndex(playlist.getCurrentIndex())
								.setTrackData(files, titles, descriptions, trackTypes)
								.build();
					}
				}
			}
		}

		// A cancel that arrives during build is detected after it returns and takes precedence
		// over any result.
		if ((builder != null) && (builder.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlist.getId());
		}
		else {
			// Expanded playlist is ok, broadcast it
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				broadcastExpanded(expandedPlaylist);

				if (saveAfterExpanding) {
					// The PLAYLIST_EXPANDED broadcast is already out. Status then moves from
					// EXPANDED to SAVING, and on to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, basename);
				}
			}
			// Playlist not expanded, broadcast failure
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlist.getId());
			}
		}
	}

	/**
	 * Reads the persisted status, which stays at the last value written even after the service has
	 * stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Called only from the worker thread. commit() writes synchronously, so the status is stored
	 * before the broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		android.content.SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {// persist the status in app prefs
			android.content.SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		android.content.SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.mivorio.dev245803.app290823.Radio40341.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			// get the persisted status in app prefs
			if (sharedPrefs.contains("STATUS")) {
				// The stored string is the enum name written by setStatus, converted back with
				// valueOf.
				result = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Otherwise a serializer that is still in progress
		// or pending is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (serializer != null) {
				if ((serializer.isInProgress()) || (serializer.isPending())) {
					serializer.cancelState = CancelState.CANCELLED;
				}
			}
		}
		// The builder is cancelled whatever the status is.
		if (builder != null) {
			if (builder.isInProgress() || builder.isPending()) {
				builder.cancel();
			}
		}
		super.onDestroy();
	}
}
