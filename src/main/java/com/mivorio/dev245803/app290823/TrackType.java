/*
 * Decides what kind of station entry a type token and a file name describe. The token is matched
 * first, and the file name is used only when no token matches; the two link types count as
 * expandable, and those plus STREAM count as live.
 */
package com.mivorio.dev245803.app290823;

import java.util.Locale;

/**
 * What a station entry is, from the _track_types arrays: an asset bundled under the playlist
 * folder, a remote file, a live stream, or a .pls/.m3u link that expands into live streams.
 */
public enum TrackType {
    ASSET, FILE, STREAM, PLS, M3U;

    /** The type token of an entry; an empty or unknown token is told from the file name. */
    static TrackType parse(String token, String file) {
        for (TrackType type : values()) {
            // Case and surrounding spaces are ignored, so " stream " gives STREAM; a null token is
            // compared as empty and matches no name.
            if (type.name().equalsIgnoreCase(token == null ? "" : token.trim())) {
                return type;
            }
        }
        String name = (file == null) ? "" : file.toLowerCase(Locale.US);
        if (name.endsWith(".pls")) {
            return PLS;
        }
        if (name.endsWith(".m3u")) {
            return M3U;
        }
        return name.contains("://") ? FILE : ASSET;
    }

    /** True for a link that must be fetched and resolved into streams. */
    boolean isExpandable() {
        return (this == PLS) || (this == M3U);
    }

    public boolean isLiveStream() {
        return (this == STREAM) || isExpandable();
    }
}
