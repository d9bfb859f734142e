/*
 * Turns taps, flings, scrolls and long presses into zoom and pan calls on an ImageViewTouch. It
 * reads the view's scale, maxZoom and pinch detector state, and writes baseScale so that later
 * pinch steps in ImageViewScaleListener start from the double-tap zoom. Each action ends with
 * invalidate so the view redraws.
 */
package com.mivorio.dev245803.app290823;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class ImageViewGestureListener extends GestureDetector.SimpleOnGestureListener {
    final ImageViewTouch imageView;

    ImageViewGestureListener(ImageViewTouch imageView) {
        this.imageView = imageView;
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        float nextScale = imageView.nextZoom(imageView.getScale(), imageView.getMaxZoom());
        // The next zoom step is clamped to 0.9 through getMaxZoom(), the same range the pinch
        // listener keeps, and stored as baseScale before animating toward it around the tap point.
        imageView.baseScale = Math.min(imageView.getMaxZoom(), Math.max(nextScale, 0.9F));
        imageView.zoomToAnimated(imageView.baseScale, event.getX(), event.getY(), 200F);
        imageView.invalidate();
        return super.onDoubleTap(event);
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Multi-touch flings and flings during a pinch are dropped so they don't fight the scale
        // gesture, and so is a fling with no start event.
        if (e1 == null
                || e1.getPointerCount() > 1
                || e2.getPointerCount() > 1
                || imageView.scaleHandler.isInProgress()) {
            return false;
        } else {
            // The fling speed is cut to a third before flingBy, so a fast swipe moves the image
            // less than the raw velocity would.
            imageView.flingBy(velocityX / 3F, velocityY / 3F);
            imageView.invalidate();
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    @Override
    public final void onLongPress(MotionEvent event) {
        super.onLongPress(event);
        // inGesture is set by the pinch listener, so a long press that happens during or after a
        // pinch does not fire a long click.
        if (!imageView.inGesture) {
            imageView.performLongClick();
            ImageViewTouch.notifyLongPress();
        }
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Scrolling is ignored at a scale of exactly 1.0, so an unzoomed image does not pan;
        // multi-touch and active pinches are also skipped.
        if (e1 == null
                || e2 == null
                || e1.getPointerCount() > 1
                || e2.getPointerCount() > 1
                || imageView.scaleHandler.isInProgress()
                || imageView.getScale() == 1.0F) {
            return false;
        } else {
            // Scroll distances are reported as previous minus current position, so they are
            // negated to move the image with the finger.
            imageView.panBy(-distanceX, -distanceY);
            imageView.invalidate();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event) {
        // If a click listener handles the tap, the event is consumed here; otherwise the default
        // handling decides.
        if (imageView.performClick()) {
            return true;
        } else {
            return super.onSingleTapConfirmed(event);
        }
    }
}
