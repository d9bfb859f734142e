/*
 * Gates interstitial ads with a stored time limit. A subclass supplies the load, loaded check and
 * display, and maybeShowAd shows an ad only when one is loaded and the expiration saved in private
 * SharedPreferences has passed. After showing, it writes a new expiration and a random event
 * count.
 */
package com.mivorio.dev245803.app290823;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public abstract class InterstitialAdController {
    /**
     * In minutes; turned into 600,000 ms when the next expiration is written.
     */
    private static final int AD_EXPIRATION_INTERVAL = 10;
    boolean enabled = true;

    protected abstract boolean isAdLoaded();

    protected abstract boolean loadAd(Activity activity);

    protected abstract void showAd();

    public final boolean maybeShowAd(Activity activity) {
        boolean result = true;
        if (activity == null || !this.isAdLoaded()) {
            result = false;
        } else {
            SharedPreferences sharedPreferences = activity.getSharedPreferences("com.mivorio.dev245803.app290823.interstitial", Context.MODE_PRIVATE);
            // A missing value reads as -1, so the first call on a device always passes the time
            // check.
            long expiration = sharedPreferences.getLong("interstitialAdExpiration", -1L);
            if (System.currentTimeMillis() > expiration) {
                this.showAd();
                SharedPreferences.Editor editor = activity.getSharedPreferences("com.mivorio.dev245803.app290823.interstitial", Context.MODE_PRIVATE).edit();
                // commit writes synchronously, so the new expiration is stored before this method
                // returns.
                editor.putLong("interstitialAdExpiration", System.currentTimeMillis() + InterstitialAdController.AD_EXPIRATION_INTERVAL * 60 * 1000);
                editor.commit();
                // nextInt(3) yields 0 to 2, so the stored count is 2, 3 or 4.
                int eventCount = new Random().nextInt(3) + 2;
                editor = activity.getSharedPreferences("com.mivorio.dev245803.app290823.interstitial", Context.MODE_PRIVATE).edit();
                editor.putInt("interstitialAdEventCount", eventCount);
                editor.commit();
            } else {
                result = false;
            }
        }
        return result;
    }
}
