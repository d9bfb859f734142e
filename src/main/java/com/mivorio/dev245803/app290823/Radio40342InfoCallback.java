/*
 * Receives the loaded TrackInfo for one requested item, removes dialog 3, and opens dialog 2 with
 * the result. Title and description come from the requested item. Artist, album and year come from
 * info, or are blanked when info is null. Field writes and buildTrackInfo are wrapped in
 * beginTrackInfoDisplay and completeTrackInfoDisplay, and showingTrackInfo is set before the
 * dialog is shown.
 */
package com.mivorio.dev245803.app290823;

final class Radio40342InfoCallback implements InfoCallback
{
    final Radio40342 radio;
    final com.mivorio.dev245803.app290823.AudioItem item;
    Radio40342InfoCallback(final Radio40342 owner, final com.mivorio.dev245803.app290823.AudioItem requested)
    {
        radio = owner;
        item = requested;
    }
    @Override
    public void onInfoLoaded(final com.mivorio.dev245803.app290823.TrackInfo info)
    {
        radio.removeDialog(3);
        radio.beginTrackInfoDisplay();
        radio.trackInfoTitle = item.getTitle();
        if (info != null)
        {
            radio.trackInfoArtist = info.getArtist();
            radio.trackInfoAlbum = info.getAlbum();
            radio.trackInfoYear = info.getYear();
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // No stream status arrives on this path, so earlier shoutcast text is cleared.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.buildTrackInfo();
        radio.showingTrackInfo = true;
        radio.completeTrackInfoDisplay();
        radio.showDialog(2);
    }
}
