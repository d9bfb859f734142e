/*
 * Repeats a step on the main thread: tick runs the step and then posts itself again every 500 ms.
 * The running flag stops a second start from posting a second chain.
 */
package com.mivorio.dev245803.app290823;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step on the main thread every half second between startBlinking and stopBlinking; the
 * screens' step flips the elapsed-time view while playback is paused.
 */
public class ProgressTracker {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable step;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public ProgressTracker(Runnable step) {
        this.step = step;
    }

    /** Starting again while running changes nothing. */
    public void startBlinking() {
        if (!running) {
            running = true;
            // The first step comes after one interval, not at once.
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    /** Drops the pending step; callers then show the view. */
    public void stopBlinking() {
        running = false;
        // Removing tick drops whichever post is pending, so the chain stops even partway through
        // an interval.
        handler.removeCallbacks(tick);
    }
}
