/*
 * Gives the eased share of a total with t = elapsed/duration − 1: at half the duration t is −0.5,
 * so 87.5% is covered.
 */
package com.mivorio.dev245803.app290823;

/**
 * Cubic ease-out: fast at first, slowing to a stop.
 */
final class Easing
{
    private Easing()
    {
    }

    /** The part of total covered after elapsedMs of durationMs: 0 at the start, total at the end. */
    static float ease(float elapsedMs, float total, float durationMs)
    {
        float t = elapsedMs / durationMs - 1f;
        return total * (t * t * t + 1f);
    }
}
