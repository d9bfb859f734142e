/*
 * Scores apps from activity weights when a feed is parsed, then sorts the app list in place. Every
 * score is reset to zero, and apps are indexed by package name. Each weight whose package matches
 * an app adds to that app's score with a decaying multiplier.
 */
package com.mivorio.dev245803.app290823;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class TrackScoreUpdater implements FeedCallback
{
    final ScoreHost owner;
    private final Map itemsByPackage;
    TrackScoreUpdater(final ScoreHost parent)
    {
        owner = parent;
        itemsByPackage = new HashMap();
    }
    @Override
    @SuppressWarnings(value={"unchecked"})
    public void onParsed(final List apps, final List weights)
    {
        // The index is rebuilt on each call. If two apps share a package, only the later one is
        // indexed and scored, and the earlier one stays at 0.
        itemsByPackage.clear();
        int total = apps.size();
        for (int i=0; i<total; i++)
        {
            final ScoredApp item = (ScoredApp)apps.get(i);
            item.score = 0f;
            itemsByPackage.put(item.info.activityInfo.packageName, item);
        }
        
        float mult = 1.0f;
        // Weights are walked from the end, and mult shrinks only after a weight matches an app.
        // Example: three matching weights w at indices 2, 1 and 0 add w, 0.95w and 0.9025w.
        for (int i=weights.size()-1; i>=0; i--)
        {
            final ActivityWeight act = (ActivityWeight)weights.get(i);
            final ScoredApp app = (ScoredApp)itemsByPackage.get(act.component.getPackageName());
            if (app != null)
            {
                app.score += act.weight * mult;
                mult *= 0.95f;
            }
        }
        
        // Sorting uses ScoredApp's natural ordering and runs only after all scores are final.
        Collections.sort(apps);
    }
}
