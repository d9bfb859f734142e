/*
 * Builds track info from a stream status for one requested item, replacing dialog 3 with dialog 2.
 * Without a usable status, only the item title is shown and the shoutcast text is empty. Otherwise
 * the stream title is appended to the item title, and a status block is built. Artist, album and
 * year are always blanked. Description comes from the item.
 */
package com.mivorio.dev245803.app290823;

final class Radio40342StatusCallback implements StatusCallback
{
    final Radio40342 radio;
    final com.mivorio.dev245803.app290823.AudioItem item;
    Radio40342StatusCallback(final Radio40342 owner, final com.mivorio.dev245803.app290823.AudioItem requested)
    {
        radio = owner;
        item = requested;
    }
    @Override
    public void onStatus(final com.mivorio.dev245803.app290823.StreamStatus status)
    {
        radio.removeDialog(3);
        radio.beginTrackInfoDisplay();
        // A null status and the shared empty instance, compared by identity, are handled alike.
        if (status == null || status == com.mivorio.dev245803.app290823.StreamStatus.empty())
        {
            radio.trackInfoTitle = item.getTitle();
            radio.trackInfoShoutcast = "";
        }
        else
        {
            final String newline = System.getProperty("line.separator");
            // Example: item title A and stream title B give A, two line separators, then B; an
            // empty stream title leaves just A.
            if (status.getTitle().length() > 0)
                radio.trackInfoTitle = item.getTitle() + newline + newline + status.getTitle();
            else
                radio.trackInfoTitle = item.getTitle();
            // Any non-zero status code counts as online. Each count and the bitrate are printed
            // raw on its own line, using the platform line separator.
            radio.trackInfoShoutcast = (status.getStatus() != 0 ? "Status: online" : "Status: offline") + newline +
                    "Current Listeners: " + status.getCurrentListeners() + " (" + status.getUniqueListeners() + " unique)" + newline +
                    "Peak Listeners: " + status.getPeakListeners() + newline +
                    "Max Listeners: " + status.getMaxListeners() + newline +
                    "Bitrate: " + status.getBitrate();
        }
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.getDescription();
        radio.buildTrackInfo();
        radio.showingTrackInfo = true;
        radio.completeTrackInfoDisplay();
        radio.showDialog(2);
    }
}
