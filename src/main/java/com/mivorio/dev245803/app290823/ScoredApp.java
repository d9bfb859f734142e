/*
 * Pairs a resolved app with a mutable score used only for ordering.
 */
package com.mivorio.dev245803.app290823;

import android.content.pm.ResolveInfo;

/**
 * An app with its ranking score; sorts highest score first.
 */
final class ScoredApp implements Comparable<ScoredApp> {
    final ResolveInfo info;
    float score;

    ScoredApp(ResolveInfo info) {
        this.info = info;
    }

    @Override
    public int compareTo(ScoredApp other) {
        // The arguments are swapped so higher scores sort first. With scores 2.0 and 0.5, the 2.0
        // item compares as -1 and sorts ahead.
        return Float.compare(other.score, score);
    }
}
