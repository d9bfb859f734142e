/*
 * Updates the playback position shown on the seek bar and time label once. It reposts itself every
 * 1000 ms while the service reports playing, so the loop ends by itself once playback is no longer
 * playing. Nothing is done while audioService is null.
 */
package com.mivorio.dev245803.app290823;

final class Radio40342ProgressRunnable implements Runnable
{
    final Radio40342 radio;
    Radio40342ProgressRunnable(final Radio40342 owner)
    {
        radio = owner;
    }
    @Override
    public void run()
    {
        if (radio.audioService != null)
        {
            if (radio.seekBar != null)
            {
                int pos = radio.audioService.getPosition();
                // A position of -1 is treated as no position. The seek bar is still given -1, but
                // the label shows 0:00 instead of a formatted duration.
                if (pos != -1)
                {
                    radio.seekBar.setProgress(pos);
                    radio.setCurrentTime(FormatUtils.formatDuration(pos));
                }
                else
                {
                    radio.seekBar.setProgress(pos);
                    radio.setCurrentTime("0:00");
                }
                // The repost goes through radio.progressUpdater, not this, so the loop continues
                // with whatever runnable the owner holds in that field.
                if (radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000);
            }
            else
            {
                // Without a seek bar, currentTimeView must be non-null for the repost.
                int pos = radio.audioService.getPosition();
                if (pos != -1)
                    radio.setCurrentTime(FormatUtils.formatDuration(pos));
                else
                    radio.setCurrentTime("0:00");
                if (radio.audioService.isPlaying())
                    radio.currentTimeView.postDelayed(radio.progressUpdater, 1000);
            }
        }
    }
}
