/*
 * Broadcast receiver for audio cache broadcasts. It carries a package-visible reference to the
 * playlist activity, and its handler accepts any intent.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Audio cache receiver class.
 */
public class Radio40344$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio40344 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cache broadcasts cause no changes in this activity.
    }
}
