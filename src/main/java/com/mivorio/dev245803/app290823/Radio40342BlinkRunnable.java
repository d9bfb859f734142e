/*
 * Flips the current-time view between visible and invisible on each run, with blinkVisible as the
 * phase. It does nothing while the view is null and does not repost itself.
 */
package com.mivorio.dev245803.app290823;

import android.view.View;

final class Radio40342BlinkRunnable implements Runnable
{
    final Radio40342 radio;
    Radio40342BlinkRunnable(final Radio40342 owner)
    {
        radio = owner;
    }
    @Override
    public void run()
    {
        if (radio.currentTimeView != null)
        {
            if (radio.blinkVisible)
                radio.currentTimeView.setVisibility(View.VISIBLE);
            else
                radio.currentTimeView.setVisibility(View.INVISIBLE);
            radio.blinkVisible = !radio.blinkVisible;
        }
    }
}
