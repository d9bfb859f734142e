/*
 * Refreshes Radio40344's playback position once. While the service reports playing, it reposts
 * radio.positionUpdater one second later on whichever view is present. With a seek bar, both the
 * bar and the label update and the bar carries the repost. Without one, only the label updates and
 * timeCurrentView carries it.
 */
package com.mivorio.dev245803.app290823;

/**
 * Updates the position readout and re-posts itself every 1000 ms, but only while playing. Once
 * playback stops, the loop ends.
 */
final class Radio40344ProgressUpdateTask implements Runnable {
    final Radio40344 radio;

    Radio40344ProgressUpdateTask(Radio40344 r) {
        radio = r;
    }

    @Override
    public final void run() {
        // With no service nothing updates and nothing is reposted, so the loop stops.
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int position = radio.audioService.getPosition();
                // -1 means no known position. The bar still receives -1, and the label shows
                // "0:00".
                if (position != -1) {
                    radio.seekBar.setProgress(position);
                    radio.setTimeText(FormatUtils.formatDuration(position));
                } else {
                    radio.seekBar.setProgress(position);
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    // The repost goes through radio.positionUpdater rather than this instance, so
                    // the loop continues with whatever task that field holds.
                    radio.seekBar.postDelayed(radio.positionUpdater, 1000);
                }
            } else {
                int position = radio.audioService.getPosition();
                if (position != -1) {
                    radio.setTimeText(FormatUtils.formatDuration(position));
                } else {
                    radio.setTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    radio.timeCurrentView.postDelayed(radio.positionUpdater, 1000);
                }
            }
        }
    }
}
