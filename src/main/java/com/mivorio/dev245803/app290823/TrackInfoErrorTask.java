package com.mivorio.dev245803.app290823;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info could be fetched.
 */
final class TrackInfoErrorTask implements Runnable {
    final RadioListActivity radio;

    TrackInfoErrorTask(RadioListActivity radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
