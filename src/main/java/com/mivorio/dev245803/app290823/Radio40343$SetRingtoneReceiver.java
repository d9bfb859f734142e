/*
 * Receives the outcome broadcasts from SetRingtoneService for a Radio40343 activity. Both the
 * success action and the error action are accepted and then ignored, so setting a sound gives no
 * feedback on this screen.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio40343$SetRingtoneReceiver extends BroadcastReceiver {

  final Radio40343 activity;

  /**
   * @param activity The activity that registered this receiver
   */
  public Radio40343$SetRingtoneReceiver(Radio40343 activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if("com.mivorio.dev245803.app290823.SetRingtoneService.RINGTONE_SET".equals(action)) {
      // Nothing to do once the ringtone is set.
    } else if("com.mivorio.dev245803.app290823.SetRingtoneService.ERROR".equals(action)) {
      // Errors are not reported by this activity.
    }
  }

}
