/*
 * Adapts the framework's ScaleGestureDetector to ScaleHandler. Touch events go into the detector,
 * and each scale step comes out as a call to the handler's listener with the factor and focus
 * point.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A ScaleHandler on the framework's ScaleGestureDetector (Android 2.2 and later).
 */
class FroyoScaleHandler extends ScaleHandler
{
    private final ScaleGestureDetector detector;

    FroyoScaleHandler(Context context)
    {
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector scaleDetector)
            {
                // The factor is relative to the previous step, not to the gesture's start, as
                // ScaleGestureDetector reports it.
                return listener.onScale(scaleDetector.getScaleFactor(), scaleDetector.getFocusX(), scaleDetector.getFocusY());
            }
        });
    }

    @Override
    boolean isInProgress()
    {
        return detector.isInProgress();
    }

    @Override
    boolean onTouchEvent(MotionEvent event)
    {
        return detector.onTouchEvent(event);
    }
}
