/*
 * Scrolls the given view to the screen's saved vertical offset, trackInfoScrollY, keeping the
 * horizontal offset at 0.
 */
package com.mivorio.dev245803.app290823;

import android.widget.ScrollView;

final class ScrollToPositionTask implements Runnable {
    final RadioListActivity radio;
    final ScrollView view;

    ScrollToPositionTask(RadioListActivity r, ScrollView s) {
        radio = r;
        view = s;
    }

    @Override
    public final void run() {
        view.scrollTo(0, radio.trackInfoScrollY);
    }
}
