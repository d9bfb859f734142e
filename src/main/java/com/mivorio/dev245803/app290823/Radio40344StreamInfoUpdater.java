/*
 * Turns a stream status reply into Radio40344's track-info dialog. It closes the waiting dialog,
 * clears the running lookup, fills every track-info field from the status and the item, and only
 * then calls showDialog. A failed read is recognised by identity with the single instance from
 * StreamStatus.empty(). A separately built all-zero status would still count as data.
 */
package com.mivorio.dev245803.app290823;

/**
 * Handles a stream status reply for Radio40344. Closes dialog 3, fills the fields, then shows
 * dialog 2.
 */
final class Radio40344StreamInfoUpdater implements StatusCallback {
    final Radio40344 radio;
    final AudioItem item;

    Radio40344StreamInfoUpdater(Radio40344 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onStatus(StreamStatus status) {
        radio.removeDialog(RadioListActivity.DIALOG_GETTING_TRACK_INFO);
        Radio40344.clearRefreshState(radio);
        // A null status and the shared empty status both count as no data. The title stays plain
        // and the status text is cleared.
        if (status != null && status != StreamStatus.empty()) {
            final String line = System.getProperty("line.separator");
            // A non-empty description is appended under the title after one blank line. For
            // example, "Title", a blank line, then the description.
            if (status.getTitle().length() > 0) {
                // Example: item title Radio One and status title Song give Radio One, two line
                // separators, then Song, that is, one blank line between them.
                radio.trackInfoTitle = item.getTitle() + line + line
                        + status.getTitle();
            } else {
                radio.trackInfoTitle = item.getTitle();
            }
            // Status 0 reads offline and any other value online. Example: values 12 current, 30
            // unique, 40 peak, 100 max and bitrate 128 give the lines Current Listeners: 12 (30
            // unique), Peak Listeners: 40, Max Listeners: 100 and Bitrate: 128 under the status
            // line.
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
        // Artist, album and year are always blank on this path.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        // The description always comes from the item, whether or not the server answered.
        radio.trackInfoDescription = item.getDescription();
        Radio40344.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        // Before the dialog opens, updateTrackInfoViews has reset the scroll to 0 and
        // prepareTrackInfo clears trackInfoItem.
        Radio40344.prepareTrackInfo(radio);
        radio.showDialog(RadioListActivity.DIALOG_TRACK_INFO);
    }
}
