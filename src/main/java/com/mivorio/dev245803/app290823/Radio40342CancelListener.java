/*
 * Handles cancelling the info progress dialog. When an info-load task exists, it is cancelled with
 * interruption, the info display is begun and completed with no new data, and dialog 3 is removed,
 * the same id the info callbacks remove.
 */
package com.mivorio.dev245803.app290823;

import android.content.DialogInterface;

final class Radio40342CancelListener implements DialogInterface.OnCancelListener
{
    final Radio40342 radio;
    Radio40342CancelListener(final Radio40342 owner)
    {
        radio = owner;
    }
    @Override
    public void onCancel(final DialogInterface dialog)
    {
        if (radio.infoLoadTask != null)
        {
            radio.infoLoadTask.cancel(true);
            radio.beginTrackInfoDisplay();
            radio.completeTrackInfoDisplay();
            radio.removeDialog(3);
        }
    }
}
