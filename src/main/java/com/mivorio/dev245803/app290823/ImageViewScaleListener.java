/*
 * Applies each pinch step to an ImageViewTouch and marks that a gesture is running so long presses
 * are suppressed.
 */
package com.mivorio.dev245803.app290823;

/**
 * Applies pinch steps to ImageViewTouch, keeping baseScale within 0.9 to getMaxZoom().
 */
final class ImageViewScaleListener implements ScaleListener {
    ImageViewScaleListener(ImageViewTouch imageView) {
        this.imageView = imageView;
    }

    final ImageViewTouch imageView;

    @Override
    public final boolean onScale(float scaleFactor, float focusX, float focusY) {
        imageView.inGesture = true;
        // baseScale is the running scale, so steps compound: with baseScale 2.0 and factor 1.1 the
        // new scale is 2.2, before clamping to the allowed range.
        float newScale = imageView.baseScale * scaleFactor;
        newScale = Math.min(imageView.getMaxZoom(), Math.max(newScale, 0.9F));
        imageView.zoomTo(newScale, focusX, focusY);
        imageView.baseScale = Math.min(imageView.getMaxZoom(), Math.max(newScale, 0.9F));
        imageView.zoomDirection = 1;
        imageView.invalidate();
        return true;
    }
}
