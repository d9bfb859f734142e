/*
 * Replaces the ad hooks of an InterstitialAdController with stubs: isAdLoaded always returns true,
 * and each load or show call is appended to a log. The test then calls maybeShowAd twice on a real
 * activity and checks which call went through.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The interstitial throttle: a loaded ad is shown once its expiry has passed, then held back. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdControllerTest {
    @Test
    public void aLoadedAdIsShownOnceTheExpiryHasPassedThenThrottled() {
        StringBuilder calls = new StringBuilder();
        InterstitialAdController controller = new InterstitialAdController() {
            @Override
            protected boolean isAdLoaded() {
                return true;
            }

            @Override
            protected boolean loadAd(Activity activity) {
                calls.append("load ");
                return true;
            }

            @Override
            protected void showAd() {
                calls.append("show ");
            }
        };
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The first call on a new controller shows the ad without loading one, because the stub
        // already reports an ad as loaded.
        assertTrue(controller.maybeShowAd(activity));
        // The call straight after is held back, so the log ends with a single show and no load.
        assertFalse(controller.maybeShowAd(activity));
        assertEquals("show ", calls.toString());
    }
}
