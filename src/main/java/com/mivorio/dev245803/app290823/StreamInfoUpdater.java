/*
 * Receives a stream's status, closes the getting-track-info dialog, and fills and shows the
 * track-info dialog with the item's title plus listener and bitrate lines.
 */
package com.mivorio.dev245803.app290823;

final class StreamInfoUpdater implements StatusCallback {
    final Radio40343 radio;
    final AudioItem item;

    StreamInfoUpdater(Radio40343 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onStatus(StreamStatus status) {
        radio.removeDialog(RadioListActivity.DIALOG_GETTING_TRACK_INFO);
        Radio40343.clearRefreshState(radio);
        // Both null and the empty status fall back to the bare title and a blank stream block.
        if (status != null && status != StreamStatus.empty()) {
            final String line = System.getProperty("line.separator");
            // A non-empty stream title goes under the item title after a blank line, built as
            // title, two separators, then stream title.
            if (status.getTitle().length() > 0) {
                radio.trackInfoTitle = item.getTitle() + line + line
                        + status.getTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }
            // Any non-zero status reads as online, and the labelled counts that follow are
            // separated by the platform line separator.
            radio.trackInfoShoutcast = (status.getStatus() != 0 ? "Status: online"
                    : "Status: offline")
                    + line
                    + "Current Listeners: "
                    + status.getCurrentListeners()
                    + " ("
                    + status.getUniqueListeners()
                    + " unique)"
                    + line
                    + "Peak Listeners: "
                    + status.getPeakListeners()
                    + line
                    + "Max Listeners: "
                    + status.getMaxListeners()
                    + line
                    + "Bitrate: "
                    + status.getBitrate();
        } else {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }
        // Artist, album and year never come from a stream status, so they are blanked.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        Radio40343.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        Radio40343.prepareTrackInfo(radio);
        radio.showDialog(RadioListActivity.DIALOG_TRACK_INFO);
    }
}
