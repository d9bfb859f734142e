/*
 * Receives the loaded TrackInfo for one requested item and replaces the progress dialog with the
 * track-info dialog. Title and description always come from the requested item. Artist, album and
 * year come from info, or are blanked when info is null. All field writes and buildTrackInfo
 * happen between beginTrackInfoDisplay and completeTrackInfoDisplay, with showingTrackInfo set
 * before the dialog opens.
 */
package com.mivorio.dev245803.app290823;

final class Radio40341InfoCallback implements InfoCallback
{
    final Radio40341 radio;
    final com.mivorio.dev245803.app290823.AudioItem item;
    Radio40341InfoCallback(final Radio40341 owner, final com.mivorio.dev245803.app290823.AudioItem requested)
    {
        radio = owner;
        item = requested;
    }
    @Override
    public void onInfoLoaded(final com.mivorio.dev245803.app290823.TrackInfo info)
    {
        radio.removeDialog(Radio40341.DIALOG_GET_TRACK_INFO_PROGRESS);
        radio.beginTrackInfoDisplay();
        radio.infoTitle = item.getTitle();
        if (info != null)
        {
            radio.infoArtist = info.getArtist();
            radio.infoAlbum = info.getAlbum();
            radio.infoYear = info.getYear();
        }
        else
        {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        // This path carries no stream status, so any shoutcast text from an earlier lookup is
        // cleared.
        radio.infoShoutcast = "";
        radio.infoDescription = item.getDescription();
        radio.buildTrackInfo();
        radio.showingTrackInfo = true;
        radio.completeTrackInfoDisplay();
        radio.showDialog(Radio40341.DIALOG_TRACK_INFO);
    }
}
