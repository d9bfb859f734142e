/*
 * Holds one station's items with the current index, the playlist and repeat modes and the playback
 * state, and moves through them. next and previous step through order(), which is either index
 * order or a shuffled order cached until the mode or the item count changes. Playlists are
 * compared by id and owner (matches) or also track by track (isIdentical). The object is written
 * to and read from a Parcel, whose write and read orders must stay in step.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A station's tracks with the current index, modes and player state. Its id is the path given to
 * PlaylistBuilder.setPath ("Radio4034x/radio_playlist_..."), whose folder part holds the assets.
 */
public class Playlist implements Parcelable {

    private final String id;
    private final String activityClassName;
    private final List<AudioItem> items;
    private int currentIndex;
    private PlaylistMode playlistMode;
    private RepeatMode repeatMode;
    /**
     * It starts Stopped and setPlaybackState maps null back to Stopped, so writeToParcel can
     * always write its name.
     */
    private PlaybackState playbackState = PlaybackState.Stopped;
    /** The shuffled visiting order, made when first needed after a mode change. */
    private List<Integer> shuffleOrder;

    Playlist(String id, String activityClassName, List<AudioItem> items, PlaylistMode playlistMode,
            RepeatMode repeatMode, int currentIndex) {
        this.id = id;
        this.activityClassName = activityClassName;
        // The list is kept as given, not copied, so a caller's later changes to it show here.
        this.items = items;
        this.playlistMode = (playlistMode == null) ? PlaylistMode.SEQUENTIAL : playlistMode;
        this.repeatMode = (repeatMode == null) ? RepeatMode.OFF : repeatMode;
        this.currentIndex = currentIndex;
    }

    /** True if any entry of the arrays must be resolved in the background (a .pls/.m3u link). */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        for (int i = 0; i < files.length; i++) {
            // A types array shorter than the files array gives null types for the extra files; one
            // expandable entry is enough.
            if (TrackType.parse(i < types.length ? types[i] : null, files[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Called before a screen reconciles the service's playlist with a new one; nothing to prepare. */
    public static void beginSync() {
    }

    public String getId() {
        return id;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    /** The directory part of the id, e.g. "Radio40341"; "" when there is none. */
    public String getFolder() {
        int slash = (id == null) ? -1 : id.lastIndexOf('/');
        // "Radio4034x/radio_playlist_a" gives "Radio4034x"; a null id or an id without a slash
        // gives "".
        return (slash < 0) ? "" : id.substring(0, slash);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /** The item at index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The URI of the item at index, or null. */
    public String getTrackAt(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.getUri();
    }

    /** -1 when no item is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public PlaylistMode getPlaylistMode() {
        return playlistMode;
    }

    public void setPlaylistMode(PlaylistMode playlistMode) {
        this.playlistMode = playlistMode;
        // Dropping the shuffle order makes the next step build a fresh one that starts from the
        // current item.
        shuffleOrder = null;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public void setPlaybackState(PlaybackState playbackState) {
        this.playbackState = (playbackState == null) ? PlaybackState.Stopped : playbackState;
    }

    /** The same logical playlist (same id and owner screen), maybe another instance. */
    public boolean matches(Playlist other) {
        // Track lists are not compared here; isIdentical adds that.
        return (other != null) && equal(id, other.id) && equal(activityClassName, other.activityClassName);
    }

    /** The same instance, or a matching playlist with the same tracks in the same order. */
    public boolean isIdentical(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!matches(other) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!AudioItem.isSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The first index holding the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.isSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first index holding that URI, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even an item whose URI is null.
            if ((uri != null) && uri.equals(items.get(i).getUri())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next item in the playlist mode's order. At the end it wraps with ALL_TRACKS and
     * stays otherwise; an AUTOMATIC advance with ONE_TRACK keeps the current item. Returns false
     * when there is no next item.
     */
    public boolean next(AdvanceMode advanceMode) {
        if (items.isEmpty()) {
            return false;
        }
        // With ONE_TRACK, an automatic advance replays the current item by leaving the index as it
        // is; any other advance mode still steps.
        if ((advanceMode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /** Moves to the previous item in the playlist mode's order; wraps only with ALL_TRACKS. */
    public boolean previous() {
        return !items.isEmpty() && step(-1);
    }

    private boolean step(int direction) {
        List<Integer> order = order();
        // An index not in the order, such as -1 for no current item, jumps to the order's first
        // item and counts as a move. Callers have already ruled out an empty list, so order.get(0)
        // exists.
        int position = order.indexOf(currentIndex);
        if (position < 0) {
            currentIndex = order.get(0);
            return true;
        }
        position += direction;
        if ((position < 0) || (position >= order.size())) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Take three items, SEQUENTIAL, current 2: next reaches position 3, which wraps to 0
            // with ALL_TRACKS. Otherwise it returns false with the index left at 2, and previous
            // from 0 wraps to 2.
            position = (position < 0) ? order.size() - 1 : 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    private List<Integer> order() {
        // Index order is rebuilt on each call; only the shuffled order is cached.
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return order;
        }
        // A changed item count invalidates the cached shuffle too.
        if ((shuffleOrder == null) || (shuffleOrder.size() != items.size())) {
            // The current item leads, so the shuffled walk from it reaches every other item.
            Collections.shuffle(order);
            // With no valid current index, the shuffle is used as it came out.
            if (isValidIndex(currentIndex)) {
                order.remove(Integer.valueOf(currentIndex));
                order.add(0, currentIndex);
            }
            shuffleOrder = order;
        }
        return shuffleOrder;
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? (b == null) : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match createFromParcel exactly; the modes and the state travel
        // as enum names.
        dest.writeString(id);
        dest.writeString(activityClassName);
        dest.writeTypedList(items);
        dest.writeInt(currentIndex);
        dest.writeString(playlistMode.name());
        dest.writeString(repeatMode.name());
        dest.writeString(playbackState.name());
    }

    public static final Parcelable.Creator<Playlist> CREATOR = new Parcelable.Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel source) {
            String id = source.readString();
            String activityClassName = source.readString();
            // Item order is restored as written, so currentIndex still points at the same track.
            List<AudioItem> items = source.createTypedArrayList(AudioItem.CREATOR);
            int currentIndex = source.readInt();
            // valueOf throws for an unknown name, so constants must keep their names between
            // writer and reader.
            Playlist playlist = new Playlist(id, activityClassName, items,
                    PlaylistMode.valueOf(source.readString()), RepeatMode.valueOf(source.readString()), currentIndex);
            // Set afterwards because the constructor takes no playback state.
            playlist.playbackState = PlaybackState.valueOf(source.readString());
            return playlist;
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
