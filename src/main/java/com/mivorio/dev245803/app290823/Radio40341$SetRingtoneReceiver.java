/*
 * Broadcast receiver that the activity registers in onStart for the ringtone service's set and
 * error actions and unregisters in onStop. Its handler compares the action with those two names
 * and changes no state.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio40341$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio40341 radio;

    public Radio40341$SetRingtoneReceiver(Radio40341 radio) {
        this.radio = radio;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.mivorio.dev245803.app290823.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.mivorio.dev245803.app290823.SetRingtoneService.ERROR".equals(action);
        }
    }}
