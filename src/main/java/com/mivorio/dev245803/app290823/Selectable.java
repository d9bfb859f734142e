package com.mivorio.dev245803.app290823;

/**
 * Marker interface with no methods; it only tags implementing types.
 */
public interface Selectable {
}
