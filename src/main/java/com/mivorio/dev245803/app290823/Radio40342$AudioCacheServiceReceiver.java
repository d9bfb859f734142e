/*
 * Broadcast receiver with an empty constructor and an empty onReceive, so any intent delivered to
 * it leaves Radio40342 unchanged.
 */
package com.mivorio.dev245803.app290823;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio40342$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio40342$AudioCacheServiceReceiver()
    {
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
    
    Radio40342 activity;
}
