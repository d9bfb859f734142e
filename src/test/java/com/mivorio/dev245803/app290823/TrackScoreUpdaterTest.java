/*
 * Checks that TrackScoreUpdater.onParsed scores apps from a list of ActivityWeight entries and
 * then reorders the list by score, highest first. It runs under Robolectric so that real
 * ResolveInfo and ActivityInfo objects can be built.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;

import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackScoreUpdaterTest {
    private static ScoredApp app(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        return new ScoredApp(info);
    }

    @Test
    public void ranksAppsByDecayedUseHistoryNewestFirst() {
        ScoredApp a = app("a.pkg"), b = app("b.pkg"), c = app("c.pkg");
        List<ScoredApp> apps = new ArrayList<>(Arrays.asList(c, b, a));
        c.score = 9f;
        new TrackScoreUpdater(new ScoreHost() {}).onParsed(apps, Arrays.asList(
                new ActivityWeight("a.pkg/.Main", 1, 2f),
                new ActivityWeight("b.pkg/.Main", 2, 1f),
                new ActivityWeight("a.pkg/.Main", 3, 1f)));
        assertEquals(Arrays.asList(a, b, c), apps);
        // The expected values fit a 0.95 factor for each step back from the newest entry: a gets 1
        // + 2 × 0.95² = 2.805 and b gets 1 × 0.95. c is absent from the history, so its earlier 9
        // must fall to 0.
        assertEquals(2.805f, a.score, 1e-4f);
        assertEquals(0.95f, b.score, 1e-4f);
        assertEquals(0f, c.score, 0f);
    }
}
