/*
 * Holds one track: the fixed identity that playback and caching use, plus artist, album and year
 * tags that can be filled in after creation. The type decides how the URI is opened and whether it
 * may be cached or shared. Two items are the same track when both their URIs and their types
 * match, compared by value. The item parcels as a single string array so it can be broadcast or
 * saved with instance state.
 */
package com.mivorio.dev245803.app290823;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its file (an asset name relative to the playlist folder, or a URL),
 * title, description, type and the optional tags.
 */
public class AudioItem implements Parcelable {

    /**
     * Its null URI makes isSameTrack false against every item, itself included.
     */
    private static final AudioItem NONE = new AudioItem(null, null, null, TrackType.FILE);

    private final String uri;
    private final String title;
    private final String description;
    private final TrackType trackType;
    /**
     * Left package-private and mutable so the tags can be filled in once they have been read.
     */
    String artist;
    String album;
    String year;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public TrackType getTrackType() {
        return trackType;
    }

    /** An asset is opened with getAssets().openFd(folder + "/" + uri). */
    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /** A remote, non-live file that may be cached. */
    public boolean isDownloadable() {
        return trackType == TrackType.FILE;
    }

    /** The URI is a public URL that share texts may carry. */
    public boolean isUriShareable() {
        return trackType != TrackType.ASSET;
    }

    /** Null-safe: the same file of the same type. The none() item is the same as nothing. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Two items with equal URIs but types ASSET and FILE are not the same; a null URI is never
        // the same, even compared with itself.
        return (a != null) && (b != null) && (a.uri != null) && a.uri.equals(b.uri)
                && (a.trackType == b.trackType);
    }

    /** A shared item that is the same track as no other. */
    public static AudioItem none() {
        return NONE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Array positions 0 to 6 must match the indices read in createFromParcel; the type goes by
        // name, so renaming a TrackType constant breaks parcels.
        dest.writeStringArray(new String[] {uri, title, description, trackType.name(), artist, album, year});
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            String[] fields = source.createStringArray();
            // Null tags survive the round trip, since string arrays keep their null elements.
            AudioItem item = new AudioItem(fields[0], fields[1], fields[2], TrackType.valueOf(fields[3]));
            item.artist = fields[4];
            item.album = fields[5];
            item.year = fields[6];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
