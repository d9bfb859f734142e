/*
 * Animates a pan of an ImageViewTouchBase over 500 ms by reposting itself on the view's handler
 * each frame, then recentres the image when the time is up.
 */
package com.mivorio.dev245803.app290823;

import android.graphics.RectF;

final class ScrollAnimation implements Runnable {
    ScrollAnimation(ImageViewTouchBase imageView, long startMillis, float totalX, float totalY) {
        this.imageView = imageView;
        durationMs = 500F;
        startTime = startMillis;
        distanceX = totalX;
        distanceY = totalY;
        lastX = 0.0F;
        lastY = 0.0F;
    }
    final ImageViewTouchBase imageView;

    final long startTime;

    final float durationMs;

    final float distanceX;

    final float distanceY;

    /**
     * Offset already applied; each frame moves only by the change since the last frame, so the
     * frames add up to the full distance.
     */
    float lastX;

    float lastY;

    @Override
    public final void run() {
        long now = System.currentTimeMillis();
        // Elapsed time is capped at the duration, so the last frame lands exactly on the full
        // eased offset.
        float currentMs = Math.min(durationMs, (float)(now - startTime));
        float x = Easing.ease(currentMs, distanceX, durationMs);
        float y = Easing.ease(currentMs, distanceY, durationMs);
        imageView.translateBy(x - lastX, y - lastY);
        lastX = x;
        lastY = y;
        if (currentMs < durationMs) {
            imageView.handler.post(this);
        } else {
            // After the pan ends, any gap the view reports against its centred position is closed
            // with panBy; a zero offset skips the call.
            RectF center = imageView.getCenter();
            if (center.left != 0.0F || center.top != 0.0F)
                imageView.panBy(center.left, center.top);
        }
    }
}
