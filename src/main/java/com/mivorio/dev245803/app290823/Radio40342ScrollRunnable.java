/*
 * Scrolls the given ScrollView to the owner's trackInfoScrollY as read at run time, keeping the
 * horizontal offset at zero.
 */
package com.mivorio.dev245803.app290823;

import android.widget.ScrollView;

final class Radio40342ScrollRunnable implements Runnable
{
    final ScrollView scrollView;
    final Radio40342 radio;
    Radio40342ScrollRunnable(final Radio40342 owner, final ScrollView scroll)
    {
        radio = owner;
        scrollView = scroll;
    }
    @Override
    public void run()
    {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
