package com.mivorio.dev245803.app290823;

import android.widget.Toast;

/**
 * Closes the getting-track-info dialog and reports that no track info could be fetched.
 */
final class TrackInfoErrorTask implements Runnable {
    final RadioListActivity radio;

    TrackInfoErrorTask(RadioListActivity radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(RadioListActivity.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(radio, "Unable to get track info for that item.", Toast.LENGTH_LONG).show();
    }
}
