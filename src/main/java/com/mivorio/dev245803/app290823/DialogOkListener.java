/*
 * Clears showingTrackInfo when a dialog button is pressed, whichever button index arrives.
 */
package com.mivorio.dev245803.app290823;

import android.content.DialogInterface;

final class DialogOkListener implements DialogInterface.OnClickListener {
    final RadioListActivity radio;

    DialogOkListener(RadioListActivity r) {
        radio = r;
    }

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        radio.showingTrackInfo = false;
    }
}
