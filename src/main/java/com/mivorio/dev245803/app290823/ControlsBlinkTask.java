/*
 * Blinks the current-time view: each run shows or hides it according to blinkVisible, then flips
 * the flag, and runs do nothing while the view is null.
 */
package com.mivorio.dev245803.app290823;

import android.view.View;

final class ControlsBlinkTask implements Runnable {
    final Radio40343 radio;

    ControlsBlinkTask(Radio40343 r) {
        radio = r;
    }

    @Override
    public final void run() {
        if (radio.currentTimeView != null) {
            if (radio.blinkVisible) {
                radio.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            }
            radio.blinkVisible = !radio.blinkVisible;
        }
    }
}
