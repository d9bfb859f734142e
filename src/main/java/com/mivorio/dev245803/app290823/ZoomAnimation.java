package com.mivorio.dev245803.app290823;

/**
 * Animates a zoom on an ImageViewTouchBase by reposting itself on the view's handler each frame,
 * moving the scale linearly in time about a fixed centre.
 */
final class ZoomAnimation implements Runnable {
    ZoomAnimation(ImageViewTouchBase imageView, float duration, long startMillis, float fromScale, float scaleStep, float x, float y) {
        this.imageView = imageView;
        durationMs = duration;
        startTime = startMillis;
        oldScale = fromScale;
        deltaScale = scaleStep;
        centerX = x;
        centerY = y;
    }

    final ImageViewTouchBase imageView;

    final long startTime;

    final float durationMs;

    final float oldScale;

    /**
     * Scale change per unit of elapsed time, not the total change: from 1.0 with step 0.005 and
     * duration 200, the scale reaches 2.0 at the end.
     */
    final float deltaScale;

    final float centerX;

    final float centerY;

    @Override
    public final void run() {
        long now = System.currentTimeMillis();
        float value = (float) (now - startTime);
        // Capping at the duration makes the final frame land exactly on oldScale plus deltaScale
        // times the duration, and ends the reposting.
        float currentMs = Math.min(durationMs, value);
        value = oldScale + deltaScale * currentMs;
        imageView.zoomTo(value, centerX, centerY);
        if (currentMs < durationMs)
            imageView.handler.post(this);
    }
}
