package com.mivorio.dev245803.app290823;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports that no track info could be fetched.
 */
final class TrackInfoErrorTask implements Runnable {
    final RadioListActivity radio;

    TrackInfoErrorTask(RadioListActivity r) {
        radio = r;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(radio, "Unable to get track info for that item.", 1).show();
    }
}
