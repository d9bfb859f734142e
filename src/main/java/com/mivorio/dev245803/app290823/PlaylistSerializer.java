/*
 * Writes a Playlist as two JSON lines to an app-private file and reads them back in two steps.
 * save() needs the Playlist constructor: it stamps timeSaved, builds the header and body, and
 * overwrites the file. load() reads the whole file, parses only the header into the public
 * playlistId and timeSaved, and keeps the rest as text. getPlaylist() must follow a successful
 * load() and parses that text into the items and modes. cancelState tracks each call, and moveTo
 * never replaces a CANCELLED set from another thread.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a playlist manager's playlist as JSON in an app-private file: a header line
 * {"id", "timeSaved"} and a body line with the playlist. load() reads the header, so the manager
 * can judge the age before getPlaylist() reads the body. A missing file gives
 * FileNotFoundException; a malformed header fails without throwing. A manager may set cancelState
 * to CANCELLED from another thread.
 */
public class PlaylistSerializer {

    /**
     * Public and volatile so another thread can set CANCELLED directly; the read loop in load()
     * checks it between buffers.
     */
    public volatile CancelState cancelState = CancelState.PENDING;
    /** The playlist id, from the header or from the playlist to save. */
    public String playlistId;
    /** When the file was saved, in ms since the epoch. */
    public long timeSaved;

    private Playlist playlist;
    /**
     * The unparsed second line, kept by load() for getPlaylist(); it is empty when the file has no
     * newline.
     */
    private String body;

    public PlaylistSerializer() {
    }

    public PlaylistSerializer(Playlist playlist) {
        this.playlist = playlist;
        this.playlistId = playlist.getId();
    }

    public void load(Context context, String filename) throws IOException {
        moveTo(CancelState.IN_PROGRESS);
        InputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // read() returns -1 at the end of the file; a cancel ends the loop early with only
            // part of the text, and whatever the parse below does, the state stays CANCELLED.
            for (int n = in.read(buffer); (n > 0) && !isCancelled(); n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
        }
        finally {
            in.close();
        }
        String text = bytes.toString("UTF-8");
        // Everything before the first newline is the header; a file with no newline is all header
        // and gets an empty body, which getPlaylist() rejects with IOException.
        int newline = text.indexOf('\n');
        try {
            JSONObject header = new JSONObject(newline < 0 ? text : text.substring(0, newline));
            playlistId = header.getString("id");
            timeSaved = header.getLong("timeSaved");
            body = (newline < 0) ? "" : text.substring(newline + 1);
            moveTo(CancelState.DONE);
        }
        catch (JSONException e) {
            // A malformed header, or one missing id or timeSaved, ends here: nothing is thrown to
            // the caller, and hasFailed() reports it.
            moveTo(CancelState.FAILED);
        }
    }

    /** The body read by load(); an unreadable body throws IOException. */
    public Playlist getPlaylist(Context context) throws IOException {
        try {
            JSONObject json = new JSONObject(body);
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // uri, title, description, artist, album and year come back as null when absent;
                // type, playlistMode, repeatMode and currentIndex are required, and a missing one
                // becomes IOException.
                AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null), TrackType.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }
            // The id comes from the header read by load(), not from the body.
            return new Playlist(playlistId, json.optString("activityClassName", null), items,
                    PlaylistMode.valueOf(json.getString("playlistMode")), RepeatMode.valueOf(json.getString("repeatMode")),
                    json.getInt("currentIndex"));
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void save(Context context, String filename) throws IOException {
        moveTo(CancelState.IN_PROGRESS);
        // Stamped before the write starts, so timeSaved marks the start of the save.
        timeSaved = System.currentTimeMillis();
        String text;
        try {
            JSONArray items = new JSONArray();
            for (int i = 0; i < playlist.size(); i++) {
                AudioItem item = playlist.getItem(i);
                // org.json drops a key whose value is null, so absent fields are left out of the
                // file and load back as null through optString.
                items.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
                        .put("description", item.getDescription()).put("type", item.getTrackType().name())
                        .put("artist", item.getArtist()).put("album", item.getAlbum()).put("year", item.getYear()));
            }
            JSONObject header = new JSONObject().put("id", playlistId).put("timeSaved", timeSaved);
            JSONObject json = new JSONObject().put("activityClassName", playlist.getActivityClassName())
                    .put("playlistMode", playlist.getPlaylistMode().name()).put("repeatMode", playlist.getRepeatMode().name())
                    .put("currentIndex", playlist.getCurrentIndex()).put("items", items);
            // JSONObject.toString() writes no raw line breaks because string values escape them,
            // so the first newline always separates the header from the body.
            text = header + "\n" + json;
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        // MODE_PRIVATE replaces any earlier file of that name; the JSON is built first, so a JSON
        // error leaves the old file as it was.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
        moveTo(CancelState.DONE);
    }

    /** Any state but a cancel that came from another thread. */
    private void moveTo(CancelState next) {
        if (!isCancelled()) {
            cancelState = next;
        }
    }

    public boolean isCancelled() {
        return cancelState == CancelState.CANCELLED;
    }

    /** Failed without throwing: the header was unreadable. */
    public boolean hasFailed() {
        return cancelState == CancelState.FAILED;
    }

    public boolean isPending() {
        return cancelState == CancelState.PENDING;
    }

    public boolean isInProgress() {
        return cancelState == CancelState.IN_PROGRESS;
    }
}
