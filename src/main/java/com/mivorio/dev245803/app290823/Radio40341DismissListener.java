/*
 * Clears the owner's showingTrackInfo flag when the dialog this listener is attached to is
 * cancelled, for example by the back key.
 */
package com.mivorio.dev245803.app290823;

import android.content.DialogInterface;

final class Radio40341DismissListener implements DialogInterface.OnCancelListener
{
    final Radio40341 radio;
    Radio40341DismissListener(final Radio40341 owner)
    {
        radio = owner;
    }
    @Override
    public void onCancel(final DialogInterface dialog)
    {
        radio.showingTrackInfo = false;
    }
}
