/*
 * Collects a playlist's settings and four parallel station arrays through chained setters; build()
 * then walks the entries in order and returns a Playlist, or null. Under ExpandMode.AUTOMATIC, an
 * entry whose type is expandable is fetched over HTTP by fetchStreams and replaced by one STREAM
 * item per URL found, while other entries pass through unchanged. The volatile state and
 * connection fields are shared with cancel(), which may run on another thread. cancel() marks the
 * build cancelled and disconnects the fetch in progress so that a blocked read ends.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Makes a Playlist. A screen builds a track-less descriptor, or a whole playlist from its station
 * arrays when none of them needs fetching; a playlist manager rebuilds the descriptor on its
 * worker thread, where build() fetches each .pls/.m3u link and puts the streams it names in its
 * place. cancel() may come from another thread.
 */
public class PlaylistBuilder {

    private String path;
    private String activityClassName;
    /**
     * Stays null after the Context constructor, so such a builder keeps links as single entries
     * unless setExpandMode(AUTOMATIC) is called.
     */
    private ExpandMode expandMode;
    private PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    private RepeatMode repeatMode = RepeatMode.OFF;
    private int currentIndex = -1;
    /**
     * Empty by default, so build() without track data returns an empty playlist.
     */
    private String[] files = new String[0];
    private String[] titles;
    private String[] descriptions;
    private String[] types;
    /**
     * build() moves it from PENDING to IN_PROGRESS and then to DONE, FAILED or CANCELLED; it is
     * volatile so the loop in build() sees a cancel made on another thread.
     */
    private volatile CancelState state = CancelState.PENDING;
    /**
     * Holds the connection of the fetch in progress, for cancel() on another thread; after a fetch
     * ends it still holds that last connection.
     */
    private volatile HttpURLConnection connection;

    public PlaylistBuilder(Context context) {
    }

    /** For the managers: the descriptor's id (its path) and owner; links are expanded. */
    public PlaylistBuilder(String id, String activityClassName) {
        this.path = id;
        this.activityClassName = activityClassName;
        this.expandMode = ExpandMode.AUTOMATIC;
    }

    public PlaylistBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public PlaylistBuilder setClassName(String activityClassName) {
        this.activityClassName = activityClassName;
        return this;
    }

    public PlaylistBuilder setExpandMode(ExpandMode expandMode) {
        this.expandMode = expandMode;
        return this;
    }

    public PlaylistBuilder setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        return this;
    }

    public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public PlaylistBuilder setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        return this;
    }

    /** The four station arrays, of equal length and order. */
    public PlaylistBuilder setTrackData(String[] files, String[] titles, String[] descriptions, String[] types) {
        // build() indexes titles, descriptions and types at each position of files, so a shorter
        // array throws ArrayIndexOutOfBoundsException.
        this.files = files;
        this.titles = titles;
        this.descriptions = descriptions;
        this.types = types;
        return this;
    }

    public PlaylistBuilder setResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
            int typesResId) {
        Resources resources = context.getResources();
        return setTrackData(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
    }

    public String getId() {
        return path;
    }

    /**
     * One item per entry, a link replaced by the streams it names. Returns null when cancelled or
     * when a link cannot be fetched.
     */
    public Playlist build() {
        state = CancelState.IN_PROGRESS;
        List<AudioItem> items = new ArrayList<AudioItem>();
        try {
            // The cancel check runs before each entry; a fetch already blocked inside fetchStreams
            // ends through the disconnect in cancel().
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                TrackType type = TrackType.parse(types[i], files[i]);
                if (type.isExpandable() && (expandMode == ExpandMode.AUTOMATIC)) {
                    // Every stream takes its link's title and description, so a link naming three
                    // streams adds three items that differ only in URL.
                    for (String stream : fetchStreams(files[i], type)) {
                        items.add(new AudioItem(stream, titles[i], descriptions[i], TrackType.STREAM));
                    }
                }
                else {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
        }
        catch (IOException e) {
            // An IOException caused by cancel()'s disconnect keeps the state CANCELLED instead of
            // FAILED, so callers can tell the two outcomes apart.
            if (!isCancelled()) {
                state = CancelState.FAILED;
            }
            return null;
        }
        if (isCancelled()) {
            return null;
        }
        state = CancelState.DONE;
        // currentIndex counts the built items after expansion; an index at or past items.size()
        // becomes -1, so 4 with three items gives -1.
        return new Playlist(path, activityClassName, items, playlistMode, repeatMode,
                (currentIndex < items.size()) ? currentIndex : -1);
    }

    /** The stream URLs of a .pls file (FileN= lines) or an .m3u file (lines not starting with #). */
    private List<String> fetchStreams(String link, TrackType type) throws IOException {
        List<String> streams = new ArrayList<String>();
        URL url = new URL(link);
        connection = (HttpURLConnection) url.openConnection();
        // Both timeouts are 15 seconds, so a silent or unreachable server ends the build with an
        // IOException instead of blocking it.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            // The body is decoded as UTF-8 whatever charset the server declares.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (type == TrackType.PLS) {
                    int equals = line.indexOf('=');
                    // A .pls line such as File1=stream/a keeps only what follows the first '=';
                    // any other key, and a line with no key before '=', becomes empty and is
                    // skipped below.
                    line = line.toLowerCase(Locale.US).startsWith("file") && (equals > 0) ? line.substring(equals + 1).trim() : "";
                }
                if ((line.length() > 0) && !line.startsWith("#")) {
                    // Resolving against the playlist's URL turns a relative entry into a full URL
                    // on the same server, while absolute entries are unchanged.
                    streams.add(new URL(url, line).toString());
                }
            }
        }
        catch (RuntimeException e) {
            // cancel() disconnects from another thread, which the JDK's connection may meet as an NPE
            if (isCancelled()) {
                throw new InterruptedIOException("cancelled");
            }
            throw e;
        }
        finally {
            connection.disconnect();
        }
        return streams;
    }

    /** Stops a running build, also one waiting on the network. */
    public void cancel() {
        // The state is set before the disconnect, so the reading thread already sees CANCELLED
        // when the disconnect makes its read fail.
        state = CancelState.CANCELLED;
        // Read once into a local, because another thread may replace the volatile field between
        // the null check and the call.
        HttpURLConnection running = connection;
        if (running != null) {
            running.disconnect();
        }
    }

    public boolean isCancelled() {
        return state == CancelState.CANCELLED;
    }

    public boolean isPending() {
        return state == CancelState.PENDING;
    }

    public boolean isInProgress() {
        return state == CancelState.IN_PROGRESS;
    }
}
