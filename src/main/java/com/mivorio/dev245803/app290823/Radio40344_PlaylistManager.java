/*
 * Loads, saves and expands playlists on the IntentService worker thread, reports each outcome as a
 * broadcast, and records progress as a PlaylistStatus in private shared preferences.
 * onHandleIntent dispatches on the action: LOAD reads a saved playlist through PlaylistSerializer
 * and checks its age, EXPAND builds a full playlist from four string-array resources with
 * PlaylistBuilder and may then save it, and SAVE writes a parcelled playlist. Cancellation arrives
 * through onStartCommand, which runs on the main thread while onHandleIntent may be busy on the
 * worker. It therefore sets the volatile cancelled flag and cancels whatever serializer or builder
 * is current. The static helpers read the persisted status, so other components can query progress
 * without binding to the service.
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

public class Radio40344_PlaylistManager extends IntentService
{
	private static final String TAG = "PlaylistManager";
	
    /* Preferences */
	private static final String PREFS_NAME = "com.mivorio.dev245803.app290823.Radio40344.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/* Actions */
    public static final String ACTION_CANCEL = "com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.action.CANCEL";
    public static final String ACTION_LOAD = "com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.action.EXPAND";

    /* Broadcast actions */
    public static final String BROADCAST_ERROR = "com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev245803.app290823.Radio40344.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /* Extras */
    public static final String EXTRA_FILENAME = "com.mivorio.dev245803.app290823.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST = "com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST";
    public static final String EXTRA_STATUS = "com.mivorio.dev245803.app290823.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev245803.app290823.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev245803.app290823.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev245803.app290823.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev245803.app290823.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev245803.app290823.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev245803.app290823.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev245803.app290823.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /* Defaults */
    static final long DEFAULT_MAX_AGE = 86400000L; /* 24 hours */


    /**
     * Volatile because the worker thread replaces this and playlistBuilder while onStartCommand
     * and onDestroy read them on the main thread to cancel work in progress.
     */
    private volatile PlaylistSerializer playlistSerializer;
    private volatile PlaylistBuilder playlistBuilder;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus. The error and not-loaded broadcasts
     * send its name, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Radio40344_PlaylistManager()
    {
        super("Radio40344_PlaylistManager");
    }

    /**
     * Returns the saved playlist only when it loaded without failure or cancellation and is young
     * enough, otherwise null with the status set to STALE, ERROR_LOADING or NOT_FOUND. A
     * serializer that was cancelled without failing leaves the status unchanged, still LOADING.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAge)
    {
    	Playlist rc = null;

        playlistSerializer = new PlaylistSerializer();

        if (playlistSerializer != null)
        {
            try
            {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                final long currentTime = System.currentTimeMillis();

                playlistSerializer.load(this, filename);

                if (!playlistSerializer.isCancelled() && !playlistSerializer.hasFailed())
                {
                    final long age = currentTime - playlistSerializer.timeSaved;

                    // A maxAge of zero or less disables the check. A negative age, meaning the
                    // save time lies ahead of the clock, also counts as stale. Example: maxAge
                    // 86400000 with a playlist saved 25 hours ago gives age 90000000, which is
                    // greater than maxAge, so the result is STALE and null.
                    if (maxAge > 0 && (age < 0 || age > maxAge))
                    {
                        /* Playlist is out of date */

                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // The playlist object is only built once the age check has passed.
                        rc = playlistSerializer.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (playlistSerializer.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
            	Log.w(TAG, "File not found, VAVAVOOM: " + filename);

            	// rc stays null, so the LOAD handler reports this as PLAYLIST_NOT_LOADED rather
            	// than as an error.
            	setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return rc;
    }

    /**
     * Reads the status persisted by setStatus and returns UNKNOWN when none has been stored yet.
     * valueOf needs the stored text to match a constant name exactly.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
    	PlaylistStatus rc = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    	if (prefs != null)
    	{
    		if (prefs.contains(PREF_STATUS))
    		{
    			rc = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    		}
    	}

    	return rc;
    }

	private void savePlaylist(Playlist playlist, String filename)
	{
	    // A null playlist or a null or empty filename skips straight to the ERROR_SAVING tail
	    // below.
	    if (playlist != null && filename != null && !"".equals(filename))
	    {
	        setStatus(PlaylistStatus.SAVING);

        	playlistSerializer = new PlaylistSerializer(playlist);

        	if (playlistSerializer == null)
        	{
            	return;
        	}

	        try
            {
                playlistSerializer.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);

                // Returning here keeps the error status and broadcast below from running after a
                // successful save.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
	    }

 	    setStatus(PlaylistStatus.ERROR_SAVING);

	    broadcastError(filename, null);
	}

    /**
     * commit writes synchronously, so the new status is on disk before any broadcast that follows.
     * A receiver that calls getStatus then sees the same value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());

                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);


        intent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(intent);
    }

    private void broadcastLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);


            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_FILENAME, filename);

            sendBroadcast(intent);
        }
    }

    /**
     * The status name lets receivers tell which operation failed or was cancelled. The filename
     * and playlist id are optional and are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);


        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);


        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        sendBroadcast(intent);
    }

    /**
     * The playlist id goes out as a separate extra so receivers can match the result to their
     * request without unparcelling the playlist.
     */
    private void broadcastExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);


            intent.putExtra(EXTRA_PLAYLIST, playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());

            sendBroadcast(intent);
        }
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);

    	return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);

    	// EXPANDING counts as loading here, and as saving in isSaving below.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
    	PlaylistStatus status = getStatus(contextWrapper);

    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }



	@Override
	public void onCreate()
	{
        super.onCreate();
	}

	/**
	 * Unless a save has already begun, a pending or running serializer is marked cancelled so it
	 * writes nothing. A pending or running builder is cancelled in every case.
	 */
	@Override
	public void onDestroy()
    {
		if (status != PlaylistStatus.SAVING)
		{
	        /* If we haven't started saving yet, then we can reset the state to CANCELLED to ensure
	         * nothing gets saved.
	         */

	        if (playlistSerializer != null)
	        {
	            if (playlistSerializer.isPending() || playlistSerializer.isInProgress())
	            {
	                playlistSerializer.cancelState = CancelState.CANCELLED;
	            }
	        }
		}

		if (playlistBuilder != null)
		{
			if (playlistBuilder.isPending() || playlistBuilder.isInProgress())
    		{
    			playlistBuilder.cancel();
    		}
		}

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        /* Get the action from the intent */

        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // Set before validation, so even a LOAD with a bad filename moves through LOADING
                // to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                /* Get the filename to load */

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the intent carries no age limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                if (filename != null && !"".equals(filename))
                {
                	final Playlist playlist = loadSavedPlaylist(filename, maxAge);

                	/* Report a cancellation if the service, the serializer or the builder was cancelled */

                	if (!cancelled && (playlistSerializer == null || !playlistSerializer.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled()))
                    {
                        if (playlist != null)
                        {
                        	broadcastLoaded(filename, playlist);
                        }
                        else
                        {
                        	broadcastNotLoaded(filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Persisted before any work, so isExpanding, isLoading and isSaving all report
                // true while expansion runs.
                setStatus(PlaylistStatus.EXPANDING);

                /* Get the Playlist to expand */

                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                String playlistId = null;

                if (playlist != null)
                {
                    playlistId = playlist.getId();

                    /* Get the extras */

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);


                    // Each resource id defaults to 0 when missing and is passed as is to
                    // getStringArray below.
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);


                    // Only an empty filename disables saving here. With a null filename and the
                    // flag set this is true, and savePlaylist then rejects the name with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    /* Cancel the expanding if necessary */

                	Playlist expandedPlaylist = null;

                    // The cancel flag is checked only once, before building. A cancel that arrives
                    // during the build is seen through the builder's own cancelled state instead.
                    if (cancelled)
                	{
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.getId());
                        return;
                	}
                	else if (playlist != null)
                	{
                		/* Get the resources */

                		final Resources resources = getResources();

                		if (resources != null)
                		{
                		    // The expanded playlist keeps the source's id and activity class name.
                		    // Its playlist mode, repeat mode and current index are copied through
                		    // the builder.
                		    playlistBuilder = new PlaylistBuilder(playlist.getId(), playlist.getActivityClassName());

                		    if (playlistBuilder != null)
                		    {
                		        /* Get the string arrays */

                		        final String[] files = resources.getStringArray(filesResId);
                		        final String[] titles = resources.getStringArray(titlesResId);
                		        final String[] descriptions = resources.getStringArray(descriptionsResId);
                		        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                /* Expand the playlist */

                                expandedPlaylist = playlistBuilder
                                		.setPlaylistMode(playlist.getPlaylistMode())
                                		.setRepeatMode(playlist.getRepeatMode())
                                		.setCurrentIndex(playlist.getCurrentIndex())
                                		.setTrackData(files, titles, descriptions, trackTypes).build();
                		    }
                		}
                	}

                	/* Report a cancellation if the builder was cancelled */

                	if (playlistBuilder != null && playlistBuilder.isCancelled())
                    {
                        // A cancelled builder wins over any partial result, and nothing is saved.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);


                            broadcastExpanded(expandedPlaylist);

                            // Saving comes after the expanded broadcast, so listeners get the
                            // playlist even if the save fails. The status then moves from EXPANDED
                            // to SAVING and then to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding)
                            {
                            	savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);


                            broadcastError(null, playlistId);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself, so this line only matters for the moment
                // before it runs.
                setStatus(PlaylistStatus.SAVING);

                /* Get the filename to save to */

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(intent.getParcelableExtra(EXTRA_PLAYLIST), filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                /* Cancellation is handled in onStartCommand() */
            }
        }
    }

	/**
	 * Runs on the main thread before the base class queues the intent, so a CANCEL takes effect at
	 * once instead of waiting behind the work it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        if (intent != null)
        {
            final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
            {
            	cancelled = true;

                if (playlistSerializer != null)
                {
                    playlistSerializer.cancelState = CancelState.CANCELLED;
                }

                if (playlistBuilder != null)
                {
        			// The builder's cancel call and the serializer's cancel state are what the
        			// LOAD and EXPAND handlers later test, together with the cancelled flag.
        			playlistBuilder.cancel();
        		}

                /* Stop the service */

                stopSelf();
            }
        }

		// The CANCEL intent is still queued here, and onHandleIntent ignores it when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
}
