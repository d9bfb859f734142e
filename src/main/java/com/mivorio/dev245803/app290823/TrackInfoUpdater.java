/*
 * Receives loaded track info, closes the getting-track-info dialog, and shows the track-info
 * dialog with the item's title and description plus the loaded artist, album and year.
 */
package com.mivorio.dev245803.app290823;

final class TrackInfoUpdater implements InfoCallback {
    final Radio40343 radio;
    final AudioItem item;

    TrackInfoUpdater(Radio40343 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        radio.removeDialog(RadioListActivity.DIALOG_GETTING_TRACK_INFO);
        Radio40343.clearRefreshState(radio);
        radio.trackInfoTitle = item.getTitle();
        // A null result blanks artist, album and year, and the stream field is always blanked.
        if (info != null) {
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoYear = info.getYear();
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        Radio40343.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio40343.prepareTrackInfo(radio);
        radio.showDialog(RadioListActivity.DIALOG_TRACK_INFO);
    }
}
