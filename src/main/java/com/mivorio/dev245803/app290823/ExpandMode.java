/*
 * A single-value enum naming how playlist entries get expanded.
 */
package com.mivorio.dev245803.app290823;

/** AUTOMATIC: PlaylistBuilder.build() resolves expandable entries (.pls/.m3u links) into their streams. */
public enum ExpandMode {
    AUTOMATIC
}
