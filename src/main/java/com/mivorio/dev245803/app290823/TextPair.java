package com.mivorio.dev245803.app290823;

/**
 * Holds two strings, both starting as empty rather than null.
 */
final class TextPair {
    String first = "";

    String second = "";

}
