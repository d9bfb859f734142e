package com.mivorio.dev245803.app290823;

import android.content.DialogInterface;

/**
 * Cancelling the track-info dialog clears the showing flag.
 */
final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Radio40343 radio;

    DialogCancelListener(Radio40343 r) {
        radio = r;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        radio.showingTrackInfo = false;
    }
}
