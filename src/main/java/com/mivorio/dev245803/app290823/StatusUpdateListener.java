/*
 * Handles the result of a stream status lookup for one AudioItem. It clears the progress dialog
 * and fills the radio's track info fields. It then builds the info text and shows the track info
 * dialog. A non-empty status adds the stream title and a listener and bitrate summary; otherwise
 * only the item's title and description appear.
 */
package com.mivorio.dev245803.app290823;

final class StatusUpdateListener
    implements StatusCallback
{

    final Radio40341 radio;
    final AudioItem item;

    StatusUpdateListener(Radio40341 radio, AudioItem audioitem)
    {
        this.radio = radio;
    	item = audioitem;
    }

    @Override
    public final void onStatus(StreamStatus streamstatus)
    {
        radio.removeDialog(Radio40341.DIALOG_GET_TRACK_INFO_PROGRESS);
        radio.beginTrackInfoDisplay();
        // The != test compares references, so only the very instance returned by
        // StreamStatus.empty() counts as empty.
        if(streamstatus != null && streamstatus != StreamStatus.empty())
        {
            String s = System.getProperty("line.separator");
            // Example: item "Jazz" with stream title "Song" gives "Jazz", a blank line, then
            // "Song", joined with the platform line separator.
            if(streamstatus.getTitle().length() > 0)
                radio.infoTitle = (new StringBuilder()).append(item.getTitle()).append(s).append(s).append(streamstatus.getTitle()).toString();
            else
                radio.infoTitle = item.getTitle();
            // A status of 0 reads offline and any other value reads online. The lines follow for
            // current (with unique), peak and max listeners, then bitrate.
            radio.infoShoutcast = (new StringBuilder()).append(streamstatus.getStatus() == 0 ? "Status: offline" : "Status: online").append(s).append("Current Listeners: ").append(streamstatus.getCurrentListeners()).append(" (").append(streamstatus.getUniqueListeners()).append(" unique)").append(s).append("Peak Listeners: ").append(streamstatus.getPeakListeners()).append(s).append("Max Listeners: ").append(streamstatus.getMaxListeners()).append(s).append("Bitrate: ").append(streamstatus.getBitrate()).toString();
        } else
        {
            radio.infoTitle = item.getTitle();
            radio.infoShoutcast = "";
        }
        // Artist, album and year are cleared on every call, so values from an earlier track never
        // remain.
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoDescription = item.getDescription();
        radio.buildTrackInfo();
        // showingTrackInfo is set after buildTrackInfo and before completeTrackInfoDisplay.
        radio.showingTrackInfo = true;
        radio.completeTrackInfoDisplay();
        radio.showDialog(Radio40341.DIALOG_TRACK_INFO);
    }
}
