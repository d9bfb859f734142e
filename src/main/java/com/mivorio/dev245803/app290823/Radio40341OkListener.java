/*
 * Clears the owner's showingTrackInfo flag when a button of the attached dialog is clicked; the
 * button id is ignored.
 */
package com.mivorio.dev245803.app290823;

import android.content.DialogInterface;

final class Radio40341OkListener implements DialogInterface.OnClickListener
{
    final Radio40341 radio;
    Radio40341OkListener(final Radio40341 owner)
    {
        radio = owner;
    }
    @Override
    public void onClick(final DialogInterface dialog, final int id)
    {
        radio.showingTrackInfo = false;
    }
}
