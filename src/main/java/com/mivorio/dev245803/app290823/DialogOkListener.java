package com.mivorio.dev245803.app290823;

import android.content.DialogInterface;

/**
 * Pressing the dialog button clears the showing flag, as cancelling does.
 */
final class DialogOkListener implements DialogInterface.OnClickListener {
    final Radio40343 radio;

    DialogOkListener(Radio40343 r) {
        radio = r;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        radio.showingTrackInfo = false;
    }
}
