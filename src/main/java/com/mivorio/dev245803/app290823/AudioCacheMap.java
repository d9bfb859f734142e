/*
 * Maps each URL to its CacheItem. The entries track the downloaded file's path, whether that file
 * is complete, the entry's state and a progress value. Every setter goes through entry(), which
 * creates an entry on first use. The getters never create entries. The map travels between
 * components as a Parcelable and is stored on disk through writeTo and readFrom. A listener is
 * told of state changes only.
 */
package com.mivorio.dev245803.app290823;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's entries by URL. The setters create a missing entry; the getters answer an
 * unknown key with "", NONE, false or CacheItem.empty(). Synchronized, since the screens' sync
 * tasks change entries off the main thread. The listener is not parcelled or saved.
 */
public final class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keys are the track URLs; values are the live entries the setters change in place.
     */
    private final Map<String, CacheItem> items;
    /**
     * Not parcelled or saved, so a map rebuilt by readFrom or CREATOR starts without a listener.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        this(new HashMap<String, CacheItem>());
    }

    private AudioCacheMap(Map<String, CacheItem> items) {
        this.items = items;
    }

    /**
     * Not synchronized itself: the setters call it while holding the lock, and readFrom uses it on
     * a new map no other thread sees.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh empty item, so changes to it are never stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    /** No entry records a second location, so this is always "". */
    public String getAlternatePath(String key) {
        return "";
    }

    /** A file under the cache folder, named from the URL's hash and the file name it gives. */
    public String createFilePath(String key) {
        // A hashCode of 255 gives the prefix "ff_", and negative hashes give eight hex digits; the
        // prefix keeps equal file names from different URLs apart.
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getCachePath(), name).getPath();
    }

    /**
     * A folder below the app's external cache folder, which RSSFeedDatabaseHelper empties of
     * files (not folders) on its own.
     */
    public String getCachePath() {
        // Only builds the path string; the folder is not created here.
        return Environment.getExternalStorageDirectory() + "/Android/data/"
                + "com.mivorio.dev245803.app290823" + "/cache/audio";
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized void setStatus(String key, CacheState status) {
        CacheItem item = entry(key);
        // Setting the same state again is silent, so the listener hears only real changes.
        if (item.state != status) {
            item.state = status;
            // Called while this map's lock is held.
            if (listener != null) listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgressAndStatus(String key, int progress, CacheState status) {
        // Progress is set first, so a listener told of the new state already sees the new
        // progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setPath(String key, String path) {
        entry(key).path = path;
    }

    public synchronized void setCached(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /** AudioCacheSaver's file format: a count, then each key with its entry's fields. */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        // Field order must match readFrom exactly: for one entry this writes the count 1, then
        // key, path, cached flag, state name and progress.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.cached);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map; a repeated key reuses its entry, and the
        // later fields win.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = map.entry(in.readUTF());
            item.path = in.readUTF();
            item.cached = in.readBoolean();
            // States are stored by name, so renaming a CacheState constant makes older files fail
            // to load.
            item.state = CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
        return map;
    }

    public int describeContents() {
        return 0;
    }

    public synchronized void writeToParcel(Parcel out, int flags) {
        ParcelMapUtil.writeMap(items, out);
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            // The map read from the parcel becomes this instance's own items, with no listener.
            return new AudioCacheMap(ParcelMapUtil.readMap(in, CacheItem.class));
        }

        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
