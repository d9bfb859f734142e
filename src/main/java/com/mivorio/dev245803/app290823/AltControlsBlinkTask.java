package com.mivorio.dev245803.app290823;

/**
 * Each run flips the time view between visible (0) and invisible (4), giving a blink when
 * repeated.
 */
final class AltControlsBlinkTask implements Runnable {
    final Radio40344 radio;

    AltControlsBlinkTask(Radio40344 r) {
        radio = r;
    }

    @Override
    public final void run() {
        if (radio.timeCurrentView != null) {
            if (radio.extraFlag) {
                radio.timeCurrentView.setVisibility(0);
            } else {
                radio.timeCurrentView.setVisibility(4);
            }
            // The flag toggles only while the view exists.
            radio.extraFlag = !radio.extraFlag;
        }
    }
}
