/*
 * Replaces the getting-track-info dialog with the track-info dialog, filled only from the item's
 * own title and description.
 */
package com.mivorio.dev245803.app290823;

final class PlaybackResetTask implements Runnable {
    final RadioListActivity radio;
    final AudioItem item;

    PlaybackResetTask(RadioListActivity r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(RadioListActivity.DIALOG_GETTING_TRACK_INFO);
        Radio40343.clearRefreshState(radio);
        Radio40343.prepareTrackInfo(radio);
        radio.trackInfoTitle = item.getTitle();
        // Artist, album, year and stream fields are blanked so values from an earlier item do not
        // show.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        Radio40343.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(RadioListActivity.DIALOG_TRACK_INFO);
    }
}
