/*
 * A subclass that adds nothing: it builds the same ScaleGestureDetector-based handler as its
 * parent from the given context.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;

/**
 * The ScaleHandler that ImageViewTouch picks below Android 2.2. The app's minimum SDK is 14, so
 * that branch never runs; it shares FroyoScaleHandler's detector.
 */
final class EclairScaleHandler extends FroyoScaleHandler
{
    EclairScaleHandler(Context context)
    {
        super(context);
    }
}
