/*
 * Receives the RINGTONE_SET and ERROR broadcasts tied to the requests that setAsSound sends to
 * SetRingtoneService. It is registered in onStart and unregistered in onStop, and both recognised
 * actions leave the activity unchanged.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver class that responds to ringtone or sound settings.
 */
public class Radio40344$SetRingtoneReceiver extends BroadcastReceiver {

    final Radio40344 activity;

    public Radio40344$SetRingtoneReceiver(Radio40344 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.mivorio.dev245803.app290823.SetRingtoneService.RINGTONE_SET".equals(action)) {

        } else if ("com.mivorio.dev245803.app290823.SetRingtoneService.ERROR".equals(action)) {

        }
    }

}
