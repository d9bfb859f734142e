/*
 * Shows track info built only from the requested item's title and description, with artist, album,
 * year and shoutcast text blanked. It removes the progress dialog first, then wraps the field
 * writes and buildTrackInfo between beginTrackInfoDisplay and completeTrackInfoDisplay before
 * opening the track-info dialog.
 */
package com.mivorio.dev245803.app290823;

final class Radio40341InfoUpdater implements Runnable
{
    final Radio40341 radio;
    final com.mivorio.dev245803.app290823.AudioItem item;
    Radio40341InfoUpdater(final Radio40341 owner, final com.mivorio.dev245803.app290823.AudioItem requested)
    {
        radio = owner;
        item = requested;
    }
    @Override
    public void run()
    {
        radio.removeDialog(Radio40341.DIALOG_GET_TRACK_INFO_PROGRESS);
        radio.beginTrackInfoDisplay();
        radio.infoTitle = item.getTitle();
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.getDescription();
        radio.buildTrackInfo();
        radio.showingTrackInfo = true;
        radio.completeTrackInfoDisplay();
        radio.showDialog(Radio40341.DIALOG_TRACK_INFO);
    }
}
