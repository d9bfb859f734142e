/*
 * Broadcast receiver holding a Radio40343 reference that takes no action on any broadcast it
 * receives.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio40343$AudioCacheServiceReceiver extends BroadcastReceiver {

  Radio40343 activity;

  @Override
  public void onReceive(Context context, Intent intent) {
    // Cache broadcasts need no handling in this activity.
  }

}
