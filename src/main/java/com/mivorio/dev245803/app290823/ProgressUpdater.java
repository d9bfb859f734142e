/*
 * Refreshes the playback position display from the audio service and reposts itself every second
 * while audio is playing. With a seek bar it sets both the bar and the time text. It stops once
 * isPlaying is false and does nothing while audioService is null.
 */
package com.mivorio.dev245803.app290823;

final class ProgressUpdater
    implements Runnable
{
    final Radio40341 radio;

    ProgressUpdater(Radio40341 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        if(radio.audioService != null)
        {
            if(radio.seekBar != null)
            {
                int j = radio.audioService.getPosition();
                // The service reports -1 when no position is available. That case still sets the
                // bar to -1 but shows "0:00" instead of a formatted duration.
                if(j != -1)
                {
                    radio.seekBar.setProgress(j);
                    radio.setTimeText(FormatUtils.formatDuration(j));
                } else
                {
                    radio.seekBar.setProgress(j);
                    radio.setTimeText("0:00");
                }
                // The seek bar view is used to repost progressUpdater, and the loop ends naturally
                // when playback stops.
                if(radio.audioService.isPlaying())
                    radio.seekBar.postDelayed(radio.progressUpdater, 1000L);
            } else
            {
                // Without a progress bar only the time text is updated, and timeCurrent carries the
                // repost.
                int i = radio.audioService.getPosition();
                // A position of -1 shows "0:00" here as well.
                if(i != -1)
                    radio.setTimeText(FormatUtils.formatDuration(i));
                else
                    radio.setTimeText("0:00");
                // timeCurrent must be non-null on this path, since it is used for the repost.
                if(radio.audioService.isPlaying())
                    radio.timeCurrent.postDelayed(radio.progressUpdater, 1000L);
            }
        }
    }
}
