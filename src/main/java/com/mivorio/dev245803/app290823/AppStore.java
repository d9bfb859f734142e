/*
 * Lists two app stores with int codes; detect returns the first constant whose code is 0, which is
 * GOOGLE_PLAY as the constants are built.
 */
package com.mivorio.dev245803.app290823;

public enum AppStore {
    GOOGLE_PLAY(0),
    AMAZON_APP_STORE(1);

    private final int code;

    public static AppStore detect() {
        return GOOGLE_PLAY.code == 0 ? GOOGLE_PLAY : AMAZON_APP_STORE.code == 0 ? AMAZON_APP_STORE : GOOGLE_PLAY;
    }

    private AppStore(int code) {
        this.code = code;
    }
}
