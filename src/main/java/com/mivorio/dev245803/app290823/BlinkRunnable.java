/*
 * Each run flips the current-time view between visible and invisible; the shared blinkOn flag
 * decides which state comes next. It does nothing while timeCurrent is null.
 */
package com.mivorio.dev245803.app290823;

import android.view.View;

final class BlinkRunnable
    implements Runnable
{
    final Radio40341 radio;
    
    BlinkRunnable(Radio40341 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        if(radio.timeCurrent != null)
        {
            if(radio.blinkOn)
                radio.timeCurrent.setVisibility(View.VISIBLE);
            else
                radio.timeCurrent.setVisibility(View.INVISIBLE);
            // The flag is toggled only after the view has been set, and only while the view
            // exists.
            radio.blinkOn = !radio.blinkOn;
        }
    }
}
