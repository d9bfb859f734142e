package com.mivorio.dev245803.app290823;

/**
 * Receives pinch steps from a ScaleHandler.
 */
interface ScaleListener
{
    /** scaleFactor is relative to the previous step; focusX/focusY is the point between the fingers. */
    boolean onScale(float scaleFactor, float focusX, float focusY);
}
