/*
 * Shows track info from the requested item's title and description only, with artist, album, year
 * and shoutcast text blanked. Dialog 3 is removed first, the fields are written and built between
 * beginTrackInfoDisplay and completeTrackInfoDisplay, and then dialog 2 is shown.
 */
package com.mivorio.dev245803.app290823;

final class Radio40342InfoUpdater implements Runnable
{
    final Radio40342 radio;
    final com.mivorio.dev245803.app290823.AudioItem item;
    Radio40342InfoUpdater(final Radio40342 owner, final com.mivorio.dev245803.app290823.AudioItem requested)
    {
        radio = owner;
        item = requested;
    }
    @Override
    public void run()
    {
        radio.removeDialog(3);
        radio.beginTrackInfoDisplay();
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.buildTrackInfo();
        radio.showingTrackInfo = true;
        radio.completeTrackInfoDisplay();
        radio.showDialog(2);
    }
}
