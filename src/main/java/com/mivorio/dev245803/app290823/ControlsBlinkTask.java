package com.mivorio.dev245803.app290823;

/**
 * Each run flips the time view between visible (0) and invisible (4), which makes it blink when
 * called repeatedly.
 */
final class ControlsBlinkTask implements Runnable {
    final Radio40343 radio;

    ControlsBlinkTask(Radio40343 r) {
        radio = r;
    }

    @Override
    public final void run() {
        if (radio.currentTimeView != null) {
            if (radio.trackInfoPending) {
                radio.currentTimeView.setVisibility(0);
            } else {
                radio.currentTimeView.setVisibility(4);
            }
            // The flag is toggled only while the view exists.
            radio.trackInfoPending = !radio.trackInfoPending;
        }
    }
}
