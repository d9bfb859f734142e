/*
 * Receiver the activity registers for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
 * onReceive reads the action but takes no step for either one, so results of setAsSound requests
 * cause no change on screen from here.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio40342$SetRingtoneReceiver extends BroadcastReceiver
{
    public Radio40342$SetRingtoneReceiver(Radio40342 radio)
    {
        super();
        activity = radio;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        
        if (!"com.mivorio.dev245803.app290823.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            if (!"com.mivorio.dev245803.app290823.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    
    final Radio40342 activity;
}
