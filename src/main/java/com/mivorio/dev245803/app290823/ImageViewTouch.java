/*
 * An image view that adds pinch and gesture zooming. Each touch event goes to the scale handler
 * first, and reaches the gesture detector only while no pinch is in progress. When a finger lifts,
 * the zoom is brought back to at least 1 and at most the maximum zoom. nextZoom steps the zoom up
 * in scaleStep increments toward the target, then resets to 1.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ImageViewTouch extends ImageViewTouchBase
{
	/**
	 * The scale at the start of the current pinch. onZoom updates it only when no pinch is
	 * running.
	 */
	protected float baseScale;
	protected float scaleStep;
   protected int zoomDirection;
	protected int touchSlop;
	protected boolean inGesture;
	ScaleHandler scaleHandler;
	protected ImageViewScaleListener scaleListener;
	protected ImageViewGestureListener gestureListener;
	protected GestureDetector gestureDetector;
	
	public ImageViewTouch(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
   
	@Override
	protected final void init()
	{
		super.init();
		touchSlop = ViewConfiguration.getTouchSlop();
		gestureListener = new ImageViewGestureListener(this);
		scaleListener = new ImageViewScaleListener(this);
		Context context = getContext();
		ScaleHandler handler;
		// Android versions below FROYO get the Eclair scale handler. Both handler types report to
		// the same scaleListener.
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO)
		{
			handler = new EclairScaleHandler(context);
		}
		else
		{
			handler = new FroyoScaleHandler(context);
		}
		handler.listener = scaleListener;
		scaleHandler = handler;

      // Convert version string to integer
		if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) // Below Android 2.2
		{
			gestureDetector = new GestureDetector(getContext(), gestureListener);
		}
		else // Android 2.2 and above
		{
			// The ignoreMultitouch flag is true, so multi-finger input, which the scale handler
			// deals with, is not read as taps or flings.
			gestureDetector = new GestureDetector(getContext(), gestureListener, null, true);
		}
		baseScale = 1.0f;
		zoomDirection = 1;
	}
   
	@Override
	protected final void onZoom(float scale)
	{
		super.onZoom(scale);
		// The maximum zoom is known once the image is fitted; four steps lead up to it.
		scaleStep = (getMaxZoom() - 1f) / 4f;
		if (! scaleHandler.isInProgress())
		{
			baseScale = scale;
		}
	}
	
	@Override
   public boolean onTouchEvent(MotionEvent event)
   {
		scaleHandler.onTouchEvent(event);
		if (! scaleHandler.isInProgress())
		{
			gestureDetector.onTouchEvent(event);
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
         case MotionEvent.ACTION_POINTER_DOWN:
            inGesture = false;
            break;
         case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// An underzoomed image snaps back with 50 passed to zoomTo, while an overzoomed
				// one returns to the maximum with 500.
				if (getScale() < 1f)
				{
					zoomTo(1f, 50f);
				}
				if (getScale() > getMaxZoom())
				{
					zoomTo(getMaxZoom(), 500f);
				}
				break;
		}
		return true;
	}
   
	/**
	 * Example with scaleStep 0.5 and scale 3: current 1 gives 1.5, and 2 gives 2.5. At 2.5 the
	 * check 3.5 ≤ 3 fails, so the method returns 3 and flips the direction. The next call then
	 * returns 1.
	 */
	protected final float nextZoom(float current, float scale)
	{
      float postZoomTo = scale;

      if (zoomDirection == 1)
      {
         if (current + (scaleStep * 2) <= scale)
         {
            postZoomTo = current + scaleStep;
         }
         else
         {
            zoomDirection = -1;
         }
      }
      else
      {
         postZoomTo = 1f;
         zoomDirection = 1;
      }
      
      return postZoomTo;
	}
}
