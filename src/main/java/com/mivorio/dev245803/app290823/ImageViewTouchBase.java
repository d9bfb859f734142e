/*
 * Shows a drawable through two matrices: fit builds a base matrix that centres and scales it into
 * the view, and applyMatrix multiplies in the current zoom and pan. Zoom and pan methods change
 * those values and re-apply, while panBy and getCenter keep the image covering or centred in the
 * view. fit runs on each new drawable and layout change, resetting zoom and pan.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fits its image into the view and shows it zoomed and panned by a second
 * matrix. A scale of 1 is the fitted image.
 */
public class ImageViewTouchBase extends ImageView
{
    private final Matrix baseMatrix = new Matrix();
    private final Matrix displayMatrix = new Matrix();
    /** The zoom and the pan applied after fitting; zoom is kept as set, so no rounding creeps in. */
    private float zoom = 1f;
    private float panX;
    private float panY;
    /**
     * Recomputed by fit from the fitting scale; it is 1 until an image and a size are known.
     */
    private float maxZoom = 1f;
    /** The animations post themselves on this handler. */
    final Handler handler = new Handler(Looper.getMainLooper());

    public ImageViewTouchBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    protected void init()
    {
        setScaleType(ScaleType.MATRIX);
    }

    /** Called after each change of the scale. */
    protected void onZoom(float scale)
    {
    }

    /** Called after a long press has performed the long click; nothing else is notified. */
    static void notifyLongPress()
    {
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        // ImageView's constructor sets the image before the fields exist.
        if (displayMatrix != null)
        {
            fit();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if (changed)
        {
            fit();
        }
    }

    /** Centres the image at the largest size that fits, and resets the zoom to 1. */
    private void fit()
    {
        Drawable drawable = getDrawable();
        float width = getWidth();
        float height = getHeight();
        baseMatrix.reset();
        zoom = 1f;
        panX = 0f;
        panY = 0f;
        maxZoom = 1f;
        // Without a drawable, a laid-out size or an intrinsic size, the base matrix stays identity
        // and the zoom limit stays 1.
        if (drawable != null && width > 0 && height > 0 && drawable.getIntrinsicWidth() > 0
                && drawable.getIntrinsicHeight() > 0)
        {
            float imageWidth = drawable.getIntrinsicWidth();
            float imageHeight = drawable.getIntrinsicHeight();
            float fitScale = Math.min(width / imageWidth, height / imageHeight);
            baseMatrix.setScale(fitScale, fitScale);
            // For a 2000x500 image in a 1000x500 view, fitScale is 0.5 and the image becomes
            // 1000x250. It moves down by 125, and maxZoom is 3 * 2 = 6.
            baseMatrix.postTranslate((width - imageWidth * fitScale) / 2f, (height - imageHeight * fitScale) / 2f);
            // Zooms up to three times the fitted size, or three times the image's own pixels when
            // fitting shrank it.
            maxZoom = 3f * Math.max(1f, 1f / fitScale);
        }
        applyMatrix();
        onZoom(1f);
    }

    private void applyMatrix()
    {
        // Base first, then zoom about the view's origin, then pan, so the pan is in view pixels.
        displayMatrix.set(baseMatrix);
        displayMatrix.postScale(zoom, zoom);
        displayMatrix.postTranslate(panX, panY);
        setImageMatrix(displayMatrix);
    }

    float getScale()
    {
        return zoom;
    }

    float getMaxZoom()
    {
        return maxZoom;
    }

    /** Zooms about the view's centre over durationMs. */
    void zoomTo(float scale, float durationMs)
    {
        zoomToAnimated(scale, getWidth() / 2f, getHeight() / 2f, durationMs);
    }

    /** Zooms about (centerX, centerY) at once, keeping the image within the view. */
    void zoomTo(float scale, float centerX, float centerY)
    {
        // The point under (centerX, centerY) stays there.
        panX = centerX - (centerX - panX) * scale / zoom;
        panY = centerY - (centerY - panY) * scale / zoom;
        // The pan above needs the old zoom, so zoom changes only now. From zoom 1 and pan 0, scale
        // 2 at centerX 100 gives panX = 100 - 100 * 2 = -100, keeping that point in place.
        zoom = scale;
        panBy(0f, 0f);
        onZoom(getScale());
    }

    void zoomToAnimated(float scale, float centerX, float centerY, float durationMs)
    {
        float from = getScale();
        // The animation gets the start time, the start scale and the change per millisecond; going
        // from 1 to 3 over 300 ms is about 0.0067 per ms.
        handler.post(new ZoomAnimation(this, durationMs, System.currentTimeMillis(), from, (scale - from) / durationMs, centerX, centerY));
    }

    /** Moves the image by (dx, dy) over 500 ms, easing out; it is brought back within the view at the end. */
    void flingBy(float dx, float dy)
    {
        handler.post(new ScrollAnimation(this, System.currentTimeMillis(), dx, dy));
    }

    /** Moves the image by (dx, dy), then back as far as needed to keep it within the view. */
    void panBy(float dx, float dy)
    {
        translateBy(dx, dy);
        RectF center = getCenter();
        // getCenter measures the image after the first move, so the second move corrects exactly
        // the overshoot.
        translateBy(center.left, center.top);
    }

    /** Moves the image by (dx, dy), even out of the view. */
    void translateBy(float dx, float dy)
    {
        panX += dx;
        panY += dy;
        applyMatrix();
    }

    /**
     * Returns in left and top the move that centres the image on each axis where it is smaller
     * than the view, and closes any gap at an edge where it is larger; 0 where none is needed.
     */
    RectF getCenter()
    {
        RectF center = new RectF();
        Drawable drawable = getDrawable();
        if (drawable == null)
        {
            return center;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        // The drawable's bounds, mapped through the current display matrix, give the image's
        // on-screen rectangle.
        displayMatrix.mapRect(rect);
        center.left = offset(rect.left, rect.right, getWidth());
        center.top = offset(rect.top, rect.bottom, getHeight());
        return center;
    }

    private static float offset(float start, float end, float size)
    {
        if (end - start < size)
        {
            // When the image is smaller than the view, the move centres it: start 100 and end 500
            // in 1000 give 200, leaving 300 on either side.
            return (size - start - end) / 2f;
        }
        if (start > 0)
        {
            return -start;
        }
        // When it is larger, a gap at the start is closed by moving back and a gap at the end by
        // moving forward; start -50 and end 950 in 1000 give 50.
        return end < size ? size - end : 0f;
    }
}
