/*
 * Playback repeat choices handed to the audio service through setRepeatMode.
 */
package com.mivorio.dev245803.app290823;

/** OFF stops at the end, ONE_TRACK repeats the current track on automatic advance, ALL_TRACKS wraps. */
public enum RepeatMode {
    OFF, ONE_TRACK, ALL_TRACKS
}
