/*
 * Base for pinch detection. The owner sets the plain listener field, and a subclass reports scale
 * steps to it from onTouchEvent.
 */
package com.mivorio.dev245803.app290823;

import android.view.MotionEvent;

/**
 * Detects a two-finger pinch in the touch events it is fed and reports each step to listener.
 */
abstract class ScaleHandler
{
    ScaleListener listener;

    /** True while a pinch is running. */
    abstract boolean isInProgress();

    abstract boolean onTouchEvent(MotionEvent event);
}
