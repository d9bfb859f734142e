/*
 * Clears the owner's showingTrackInfo flag when any button of the attached dialog is clicked; the
 * button id is ignored.
 */
package com.mivorio.dev245803.app290823;

import android.content.DialogInterface;

final class Radio40342OkListener implements DialogInterface.OnClickListener
{
    final Radio40342 radio;
    Radio40342OkListener(final Radio40342 owner)
    {
        radio = owner;
    }
    @Override
    public void onClick(final DialogInterface dialog, final int id)
    {
        radio.showingTrackInfo = false;
    }
}
