/*
 * Builds three tables once, at class load, that turn an enum constant's ordinal into a fixed case
 * number: 1 to 3 for the playlist error states, 1 to 4 for the playback states, and 1 to 3 for the
 * repeat modes.
 */
package com.mivorio.dev245803.app290823;

// Ordinal lookup tables for switch statements over these enums.
final class AltPlaybackModeMap {
    static final int[] playlistStatus = new int[PlaylistStatus.values().length];
    static final int[] playbackState;
    static final int[] repeatMode;

    static {
        // Each entry is set in its own try, so a constant absent at run time leaves its slot at 0
        // without aborting the rest, and a switch sends a 0 to its default branch.
        try {
            playlistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            playlistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            playlistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
        // Sized from values() so every ordinal has a slot, and constants not listed keep 0.
        playbackState = new int[PlaybackState.values().length];
        try {
            playbackState[PlaybackState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            playbackState[PlaybackState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            playbackState[PlaybackState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
        try {
            playbackState[PlaybackState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }
        repeatMode = new int[RepeatMode.values().length];
        try {
            repeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            repeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            repeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
    }
}
