/*
 * Four player states; renaming a constant breaks valueOf on names already sent.
 */
package com.mivorio.dev245803.app290823;

/** The player state, sent by name in the STATE extra and parsed with valueOf. */
public enum PlaybackState {
    Preparing, Playing, Paused, Stopped
}
