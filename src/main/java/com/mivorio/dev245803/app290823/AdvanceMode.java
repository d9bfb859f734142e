/*
 * AudioService passes MANUAL for its NEXT action and AUTOMATIC from onCompletion.
 */
package com.mivorio.dev245803.app290823;

/**
 * Why Playlist.next() is called: MANUAL when the user asks for the next track, AUTOMATIC at the
 * end of a track, where RepeatMode.ONE_TRACK keeps the same one.
 */
public enum AdvanceMode {
    MANUAL, AUTOMATIC
}
