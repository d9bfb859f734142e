/*
 * A mutable record that AudioCacheMap keeps per URL and changes in place. It parcels its four
 * fields in a fixed order that the CREATOR reads back in the same order.
 */
package com.mivorio.dev245803.app290823;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One cache entry: the local file path, whether the file is complete, the state and a progress.
 */
public final class CacheItem implements Parcelable {
    /**
     * Defaults to "" rather than null, so writeTo's writeUTF gets a string from any new entry.
     */
    String path = "";
    boolean cached;
    CacheState state = CacheState.NONE;
    int progress;

    /** What an unknown key gives: no path, not cached, NONE. */
    public static CacheItem empty() {
        // A new instance each call, so changing it never affects any map or other caller.
        return new CacheItem();
    }

    public boolean isCached() {
        return cached;
    }

    public CacheState getState() {
        return state;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(path);
        // Written as an int and read back as nonzero means true.
        out.writeInt(cached ? 1 : 0);
        // Stored by name, so a renamed CacheState constant fails to unparcel.
        out.writeString(state.name());
        out.writeInt(progress);
    }

    public static final Creator<CacheItem> CREATOR = new Creator<CacheItem>() {
        public CacheItem createFromParcel(Parcel in) {
            CacheItem item = new CacheItem();
            item.path = in.readString();
            item.cached = in.readInt() != 0;
            item.state = CacheState.valueOf(in.readString());
            item.progress = in.readInt();
            return item;
        }

        public CacheItem[] newArray(int size) {
            return new CacheItem[size];
        }
    };
}
