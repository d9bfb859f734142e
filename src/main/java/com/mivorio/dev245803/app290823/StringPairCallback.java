package com.mivorio.dev245803.app290823;

/**
 * Callback that receives two strings at once in onPair.
 */
public interface StringPairCallback {
    void onPair(String first, String second);
}
