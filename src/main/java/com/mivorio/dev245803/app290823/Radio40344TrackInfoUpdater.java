/*
 * Turns a track-info reply into Radio40344's track-info dialog in the same order as the
 * stream-status handler: close the waiting dialog, clear the running lookup, set every field, then
 * open the info dialog. Title and description always come from the item, while artist, album and
 * year come from the reply.
 */
package com.mivorio.dev245803.app290823;

/**
 * Handles a track-info reply for Radio40344. Closes dialog 3, fills the fields, then shows dialog
 * 2.
 */
final class Radio40344TrackInfoUpdater implements InfoCallback {
    final Radio40344 radio;
    final AudioItem item;

    Radio40344TrackInfoUpdater(Radio40344 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        radio.removeDialog(RadioListActivity.DIALOG_GETTING_TRACK_INFO);
        Radio40344.clearRefreshState(radio);
        radio.trackInfoTitle = item.getTitle();
        // A null reply sets artist, album and year to empty strings, never null.
        if (info != null) {
            // A non-null reply's values are copied as given, so a null artist, album or year
            // inside it stays null.
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoYear = info.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Stream status text is always cleared on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        Radio40344.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio40344.prepareTrackInfo(radio);
        radio.showDialog(RadioListActivity.DIALOG_TRACK_INFO);
    }
}
