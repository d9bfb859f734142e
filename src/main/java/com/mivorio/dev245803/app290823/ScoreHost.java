package com.mivorio.dev245803.app290823;

/**
 * The owner of a TrackScoreUpdater.
 */
interface ScoreHost {
}
