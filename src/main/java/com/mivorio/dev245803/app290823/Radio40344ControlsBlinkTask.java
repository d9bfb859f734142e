/*
 * Blinks Radio40344's time readout. Each run shows or hides timeCurrentView according to
 * blinkVisible and then inverts the flag, so reposting it gives alternating states.
 */
package com.mivorio.dev245803.app290823;

import android.view.View;

/**
 * Each run flips the time view between visible (0) and invisible (4), giving a blink when
 * repeated.
 */
final class Radio40344ControlsBlinkTask implements Runnable {
    final Radio40344 radio;

    Radio40344ControlsBlinkTask(Radio40344 r) {
        radio = r;
    }

    @Override
    public final void run() {
        if (radio.timeCurrentView != null) {
            // When blinkVisible is true the view is shown and the flag turns false, so the next
            // run hides it.
            if (radio.blinkVisible) {
                radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            // The flag toggles only while the view exists.
            radio.blinkVisible = !radio.blinkVisible;
        }
    }
}
