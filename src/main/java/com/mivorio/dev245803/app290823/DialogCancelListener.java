/*
 * Clears the screen's showingTrackInfo flag when the track-info dialog is cancelled, such as by
 * the back key.
 */
package com.mivorio.dev245803.app290823;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final RadioListActivity radio;

    DialogCancelListener(RadioListActivity r) {
        radio = r;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        radio.showingTrackInfo = false;
    }
}
