/*
 * A single-constant enum naming the stream player.
 */
package com.mivorio.dev245803.app290823;

/** The preferred player type; the stations play streams. */
public enum PlayerType {
    STREAM
}
