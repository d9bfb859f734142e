/*
 * Names the two orders a playlist can be played in.
 */
package com.mivorio.dev245803.app290823;

/** The order Playlist.next() walks the items in. */
public enum PlaylistMode {
    SEQUENTIAL, SHUFFLE
}
