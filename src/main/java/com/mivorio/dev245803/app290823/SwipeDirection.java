package com.mivorio.dev245803.app290823;

/**
 * Swipe direction values: none, left, or right.
 */
enum SwipeDirection {
    NONE,
    LEFT,
    RIGHT;
}
