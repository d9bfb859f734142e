/*
 * Scrolls the given ScrollView to the owner's scrollY as read at run time, not at construction,
 * with the horizontal offset held at zero.
 */
package com.mivorio.dev245803.app290823;

import android.widget.ScrollView;

final class Radio40341ScrollRunnable implements Runnable
{
    final ScrollView scrollView;
    final Radio40341 radio;
    Radio40341ScrollRunnable(final Radio40341 owner, final ScrollView scroll)
    {
        radio = owner;
        scrollView = scroll;
    }
    @Override
    public void run()
    {
        scrollView.scrollTo(0, radio.scrollY);
    }
}
