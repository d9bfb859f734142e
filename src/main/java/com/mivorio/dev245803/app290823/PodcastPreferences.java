/*
 * Reads the chosen player type from the shared preferences file named after the AudioActivity
 * class.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;

/**
 * The preferred player type, kept by name as PLAYER_TYPE beside the screens' PLAYLIST_MODE and
 * REPEAT_MODE.
 */
public final class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.mivorio.dev245803.app290823.AudioActivity",
                Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // Defaults to STREAM; a stored name matching no PlayerType constant makes valueOf throw.
        return PlayerType.valueOf(name);
    }
}
