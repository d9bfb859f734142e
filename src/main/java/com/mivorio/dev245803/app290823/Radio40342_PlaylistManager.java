/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome through a broadcast. Each step records a PlaylistStatus in a volatile field
 * and also in private shared preferences, so other components can poll it through the static
 * status readers. Load reads a serialized playlist and accepts it only if its save time is within
 * the requested maximum age. Expand builds a full playlist from string-array resources named by
 * ids in the intent, and can then save it. Cancel requests are handled in onStartCommand on the
 * main thread, which sets a flag and cancels whichever serializer or builder is held.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio40342_PlaylistManager extends IntentService {
    /**
     * Preferences file holding only the last status, under SP_KEY_STATUS; readStatus and setStatus
     * must use the same name and key, or readers will see UNKNOWN.
     */
    private static final String SHARED_PREFS_NAME = "com.mivorio.dev245803.app290823.Radio40342.PlaylistManager";
    private static final String PASSED_PREFIX = "com.mivorio.dev245803.app290823.PlaylistManager.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev245803.app290823.Radio40342.PlaylistManager.broadcast.";
    private static final String ACTION_PREFIX = "com.mivorio.dev245803.app290823.Radio40342.PlaylistManager.action.";
    private static final String SP_KEY_STATUS = "STATUS";
    public static final String EXTRA_FILENAME = PASSED_PREFIX + "extra.FILENAME"; // not shared prefs - extras
    public static final String EXTRA_MAX_AGE = PASSED_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String EXTRA_PLAYLIST = PASSED_PREFIX + "extra.PLAYLIST";
    public static final String EXTRA_PLAYLIST_ID = PASSED_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = PASSED_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PASSED_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PASSED_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PASSED_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = PASSED_PREFIX + "extra.STATUS";
    // after the playlist is expanded and spawned back to the calling
    // activity/receiver, save the playlist to file too
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PASSED_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * Equals 86,400,000 ms, and is used when a load intent has no EXTRA_MAX_AGE extra.
     */
    public static final long DEFAULT_MAX_AGE_MSECS = (1000L * 60L * 60L * 24L); // 1000ms * 60s * 60m * 24h == 24 hours


    // Playlist dynamics.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand; load and expand check it to report a
     * cancelled outcome.
     */
    private volatile boolean cancelled;

    // Playlist serialization
    private volatile PlaylistSerializer serializer;
    // Playlist expansion.
    private volatile PlaylistBuilder builder;


    /**
     * Load a previously-saved [serialized] playlist from file, if it exists.
     */
    private Playlist loadSavedPlaylist(String filename, long maxAgeMsecs)
    {
        Playlist playlist = null;

        // The new serializer is stored in the field before loading, so a cancel arriving during
        // the load reaches this instance.
        serializer = new PlaylistSerializer();
        try
        {
            if (serializer != null)
            {
                // The time is taken before loading, so age is measured from the start of the
                // request rather than from when the file read finished.
                long nowMsecs = System.currentTimeMillis();

                serializer.load(this, filename);


                // When the serializer is cancelled or failed, null is returned; a failure is
                // ERROR_LOADING. The caller then reports this through a not-loaded or cancelled
                // broadcast.
                if ((!serializer.isCancelled())&&(!serializer.hasFailed()))
                {

                    // Example: saved 2 hours ago gives age 7,200,000 ms, within the 86,400,000 ms
                    // default, so FRESH; saved 25 hours ago gives 90,000,000 ms, so STALE.
                    long age = nowMsecs - serializer.timeSaved;

                    // A max age of zero or less turns the check off. A negative age, where the
                    // save time is later than now, is treated as STALE while the check is on.
                    if (((maxAgeMsecs <= 0L) || ((age >= 0L) && (age <= maxAgeMsecs))))
                    {
                        // load accepted
                        playlist = serializer.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }


                }
                else if (serializer.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

        }
        catch (FileNotFoundException e)
        {
            // A missing file is logged only as a warning. NOT_FOUND lets receivers of the
            // not-loaded broadcast tell it apart from a read error.
            Log.w("PlaylistManager", "File not found, VAVAVOOM: " + filename);
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Non-null only in the FRESH case; every other outcome is shown by the status alone.
        return playlist;
    }

    /**
     * Any context can read the status because it is held in preferences. It returns UNKNOWN if
     * nothing was ever stored. The stored text must match a PlaylistStatus constant name, or
     * valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(SP_KEY_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * Save a playlist to file [in serialized form].
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename, or a null playlist, is reported as ERROR_SAVING through the
        // error broadcast, without touching the serializer.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replacing the field means onDestroy and cancel now act on this save's serializer;
            // onDestroy leaves it alone while the status is SAVING.
            serializer = new PlaylistSerializer(playlist);

            if (serializer != null) {
                try {
                    serializer.save(this, filename);

                    // SAVED is set and broadcast only after save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    /**
     * The field is updated first and then persisted. commit writes synchronously, so other
     * components polling readStatus see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(SP_KEY_STATUS, status.name());
                edit.commit();
            }
        }
    }


    /**
     * EXTRA_STATUS carries the current status field, so callers set the failure or cancel status
     * before calling. The filename and id extras are added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        this.sendBroadcast(intent);
    }

    /**
     * Each static query reads the persisted status, so it works from any component without binding
     * to the service.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * True while a load or an expand is in progress, judged only from the stored status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus s = readStatus(context);
        return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    /**
     * True while a save or an expand is in progress; an expand can end in a save when
     * EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus s = readStatus(context);
        return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }


    /**
     * Creates the service and names its worker thread.
     */
    public Radio40342_PlaylistManager() {
        // The string names the IntentService worker thread.
        super("Radio40342_PlaylistManager");
    }
    @Override
    public void onCreate()
    {
        super.onCreate();


    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING the serializer is left alone, so a save continues; otherwise
        // a pending or running load is cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if ((serializer != null) && (serializer.isInProgress() || serializer.isPending()))
            {
                serializer.cancelState = CancelState.CANCELLED;
            }
        }

        // A pending or running builder is cancelled whatever the status is.
        if ((builder != null) && (builder.isInProgress() || builder.isPending()))
        {
            builder.cancel();
        }


        super.onDestroy();

    }

        /**
         * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets its in-progress status first, so pollers see LOADING, EXPANDING or
        // SAVING as soon as the request starts.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                Playlist playlist = null;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra present, the 24-hour default applies.
                long maxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE_MSECS);

                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadSavedPlaylist(filename, maxAgeMsecs);

                    // The cancel check comes after the load. It also counts a builder left
                    // cancelled by an earlier expand.
                    if (cancelled || ((serializer != null) && serializer.isCancelled()) ||
                            ((builder != null) && builder.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The loaded broadcast carries the playlist as a parcelable extra,
                        // together with the filename it came from.
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent pLoadedBcastIntent = new Intent();
                                pLoadedBcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                pLoadedBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                pLoadedBcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
                                pLoadedBcastIntent.putExtra(EXTRA_FILENAME, filename);
                                this.sendBroadcast(pLoadedBcastIntent);
                            }
                        } else {
                            Intent intentNotLoaded = new Intent();
                            intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status here tells receivers why nothing was loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                            intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(intentNotLoaded);
                        }
                    }
                } else {
                    // A missing or empty filename fails at once, with no file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // If this is null, the branch fails below with ERROR_EXPANDING and a broadcast
                // that has no id.
                Playlist requestedPlaylist = intent.getParcelableExtra(EXTRA_PLAYLIST);

                String id = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descrsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfter = false;
                if (requestedPlaylist != null) {
                    id = requestedPlaylist.getId();
                    // Absent resource ids default to 0 and are passed unchanged to getStringArray.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off. A null filename still reads the
                    // flag, and savePlaylist then reports ERROR_SAVING.
                    if (!("".equals(filename))) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The cancel flag is checked before building, so a cancelled service does no
                // resource reads.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, requestedPlaylist.getId());
                    playlist = null;
                    return;
                } else if (requestedPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder is stored in the field before building, so a cancel arriving
                        // mid-build reaches this instance.
                        builder = new PlaylistBuilder(requestedPlaylist.getId(),
                                requestedPlaylist.getActivityClassName());
                        if (builder != null) {
                            // The four arrays are passed to setTrackData in the order files,
                            // titles, descriptions, types.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descrs = res.getStringArray(descrsResId);
                            String[] types = res.getStringArray(trackTypesResId);

                            // Playlist mode, repeat mode and current index are copied from the
                            // requested playlist; only the track data comes from resources.
                            playlist = builder
                                    .setPlaylistMode(requestedPlaylist.getPlaylistMode())
                                    .setRepeatMode(requestedPlaylist.getRepeatMode())
                                    .setCurrentIndex(requestedPlaylist.getCurrentIndex())
                                    .setTrackData(files, titles, descrs, types)
                                    .build();
                        }
                    }
                }

                // A cancelled builder takes precedence, even if build returned a playlist.
                if ((builder != null) && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (playlist != null) {
                        Intent playlistBcastIntent = new Intent();
                        playlistBcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistBcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistBcastIntent.putExtra(EXTRA_PLAYLIST, playlist);
                        // The id goes in its own extra, so receivers can match the result to their
                        // request without unparcelling the playlist.
                        playlistBcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());

                        this.sendBroadcast(playlistBcastIntent);
                    }

                    // Saving happens after the expanded broadcast, so receivers get the playlist
                    // first; savePlaylist then sends its own saved or error broadcast and moves
                    // the status to SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist on the non-error path; for a
                // null playlist or filename, savePlaylist changes it to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = intent.getParcelableExtra(EXTRA_PLAYLIST);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }
    /**
     * Runs on the main thread for each startService call before the intent is queued, so a cancel
     * takes effect even while the worker thread is busy with another request.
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

                if (serializer != null)
                {
                    serializer.cancelState = CancelState.CANCELLED;
                }
                if (builder!= null)
                {
                    builder.cancel();
                }

                // stopSelf leads to onDestroy, which checks the serializer and builder again.
                stopSelf();
            }
        }

        // The super call still queues the intent for onHandleIntent; a cancel intent does nothing
        // there.
        return super.onStartCommand(intent, flags, startId);

    }
}
