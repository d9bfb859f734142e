package com.mivorio.dev245803.app290823;

/**
 * Names the kinds of update a view can go through.
 */
public enum ViewUpdateType {
    Center,
    Move,
    Zoom,
    Layout,
    Reset;
}
