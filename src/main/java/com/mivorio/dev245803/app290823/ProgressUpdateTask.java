/*
 * Refreshes the playback position once and, while the service plays, schedules the next refresh a
 * second later. It drives the seek bar when there is one and otherwise only the time text.
 */
package com.mivorio.dev245803.app290823;

final class ProgressUpdateTask implements Runnable {
    final Radio40343 radio;

    ProgressUpdateTask(Radio40343 r) {
        radio = r;
    }

    @Override
    public final void run() {
        if (radio.audioService != null) {
            if (radio.seekBar != null) {
                int position = radio.audioService.getPosition();
                // A position of -1 means there is none, so the text shows 0:00.
                if (position != -1) {
                    radio.seekBar.setProgress(position);
                    radio.setCurrentTimeText(FormatUtils.formatDuration(position));
                } else {
                    radio.seekBar.setProgress(position);
                    radio.setCurrentTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    // Once playback stops no repost happens, so the loop ends until something
                    // posts timeUpdater again.
                    radio.seekBar.postDelayed(radio.timeUpdater, 1000);
                }
            } else {
                int position = radio.audioService.getPosition();
                if (position != -1) {
                    radio.setCurrentTimeText(FormatUtils.formatDuration(position));
                } else {
                    radio.setCurrentTimeText("0:00");
                }
                if (radio.audioService.isPlaying()) {
                    // This branch posts through currentTimeView, so that view must be non-null
                    // whenever there is no seek bar.
                    radio.currentTimeView.postDelayed(radio.timeUpdater, 1000);
                }
            }
        }
    }
}
