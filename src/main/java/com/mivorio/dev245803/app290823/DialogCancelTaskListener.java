/*
 * Stops the running track-info task when the getting-track-info dialog is cancelled.
 */
package com.mivorio.dev245803.app290823;

import android.content.DialogInterface;

final class DialogCancelTaskListener implements DialogInterface.OnCancelListener {
    final RadioListActivity radio;

    DialogCancelTaskListener(RadioListActivity r) {
        radio = r;
    }

    @Override
    public final void onCancel(DialogInterface dialoginterface) {
        // With no task nothing is reset; cancel(true) may interrupt the task's thread before the
        // refresh state is cleared and the dialog removed.
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);
            Radio40343.prepareTrackInfo(radio);
            Radio40343.clearRefreshState(radio);
            radio.removeDialog(RadioListActivity.DIALOG_GETTING_TRACK_INFO);
        }
    }
}
