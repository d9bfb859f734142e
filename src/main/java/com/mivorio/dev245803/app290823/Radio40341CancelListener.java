/*
 * Handles cancelling the track-info progress dialog. If a lookup task exists, it is cancelled with
 * interruption, the info display is begun and completed without new data, and the progress dialog
 * is removed.
 */
package com.mivorio.dev245803.app290823;

import android.content.DialogInterface;

final class Radio40341CancelListener implements DialogInterface.OnCancelListener
{
    final Radio40341 radio;
    Radio40341CancelListener(final Radio40341 owner)
    {
        radio = owner;
    }
    @Override
    public void onCancel(final DialogInterface dialog)
    {
        if (radio.trackInfoTask != null)
        {
            radio.trackInfoTask.cancel(true);
            radio.beginTrackInfoDisplay();
            radio.completeTrackInfoDisplay();
            radio.removeDialog(Radio40341.DIALOG_GET_TRACK_INFO_PROGRESS);
        }
    }
}
