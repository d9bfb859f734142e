/*
 * Feeds a ListView from a Playlist: getCount and getItem read the playlist directly, and getView
 * fills a row with the item's text and the playback mark, reusing a row when the list passes one
 * back. setPlaylist swaps the source and notifies the list, which then asks again for the count
 * and the rows. A null playlist shows as an empty list.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a station screen's list, one per playlist item, showing its title in the row
 * layout's android.R.id.text1 and its description in android.R.id.text2. The row at the current
 * index carries R.id.playback_mark, at the playback state's level, unless playback is stopped.
 */
public class PlaylistAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /** Shows another playlist. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist gives zero rows, so the list requests no rows and getView never meets
        // the null that getItem would return.
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public AudioItem getItem(int position) {
        return (playlist == null) ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so after setPlaylist the same id can name a different item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row already holds the views found below, so only their contents are set again.
        View row = (convertView != null) ? convertView : inflater.inflate(rowLayoutRes, parent, false);
        AudioItem item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
        ImageView mark = (ImageView) row.findViewById(R.id.playback_mark);
        PlaybackState state = playlist.getPlaybackState();
        // Visibility is set on every call, because a reused row may still show the mark of a
        // former current row; INVISIBLE rather than GONE keeps the mark's space, so the row text
        // does not shift.
        mark.setVisibility(playlist.isCurrentIndex(position) && state != PlaybackState.Stopped ? View.VISIBLE : View.INVISIBLE);
        // The image level is the state's ordinal, so any image chosen by level depends on the
        // declaration order of the PlaybackState constants.
        mark.setImageLevel(state.ordinal());
        return row;
    }
}
