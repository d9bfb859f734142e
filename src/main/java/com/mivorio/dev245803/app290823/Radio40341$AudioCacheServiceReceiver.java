/*
 * Broadcast receiver type that holds a field for the radio activity; its receive handler has an
 * empty body.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio40341$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio40341 radio;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
