/*
 * Closes the track-info progress dialog and tells the user, in a long toast, that no info could be
 * fetched for the item.
 */
package com.mivorio.dev245803.app290823;

import android.widget.Toast;

final class Radio40341InfoFailure implements Runnable
{
    final Radio40341 radio;
    Radio40341InfoFailure(final Radio40341 owner)
    {
        radio = owner;
    }
    @Override
    public void run()
    {
        radio.removeDialog(Radio40341.DIALOG_GET_TRACK_INFO_PROGRESS);
        Toast.makeText(radio, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
