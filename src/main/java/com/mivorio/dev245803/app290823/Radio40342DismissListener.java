/*
 * Clears the owner's showingTrackInfo flag when the attached dialog is cancelled, for example by
 * the back key.
 */
package com.mivorio.dev245803.app290823;

import android.content.DialogInterface;

final class Radio40342DismissListener implements DialogInterface.OnCancelListener
{
    final Radio40342 radio;
    Radio40342DismissListener(final Radio40342 owner)
    {
        radio = owner;
    }
    @Override
    public void onCancel(final DialogInterface dialog)
    {
        radio.showingTrackInfo = false;
    }
}
