/*
 * Drives an ImageViewTouch with made-up touch streams under Robolectric and reads back its scale
 * and image matrix. The touch helper builds events for one or more pointers on a shared, advancing
 * clock. doubleTap and pinch combine those events into gestures around the view's centre at (200,
 * 200). The tests idle the main looper after a gesture so that any animation or delayed callback
 * it posted has finished before they assert.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageViewTouchTest {
    private ImageViewTouch view;
    /**
     * Event clock for touch: it starts at uptime and moves forward for every event, so the gesture
     * detectors see increasing timestamps.
     */
    private long time;

    @Before
    public void setUp() {
        view = new ImageViewTouch(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build());
        // The bitmap and the view are both 400 square, so at scale 1 the image exactly fills the
        // view and has no room to pan.
        view.setImageBitmap(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        view.layout(0, 0, 400, 400);
        time = SystemClock.uptimeMillis();
    }

    /**
     * Coordinates come flattened as x,y pairs, so the pointer count is half the array length;
     * pointer i gets id i and the pair at 2i, 2i+1.
     */
    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        PointerProperties[] properties = new PointerProperties[count];
        PointerCoords[] coords = new PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = i;
            coords[i] = new PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Each event is stamped 50 ms after the previous one, and its down time is set equal to
        // its event time.
        time += 50;
        view.onTouchEvent(MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0));
    }

    private void doubleTap() {
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, 200, 200);
            touch(MotionEvent.ACTION_UP, 200, 200);
        }
        // Runs the callbacks the taps posted to the main looper before the caller reads the scale.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Two fingers on a line through the centre: down at the first span, moving through the others. */
    private void pinch(float... spans) {
        float first = spans[0], last = spans[spans.length - 1];
        touch(MotionEvent.ACTION_DOWN, 200 - first / 2, 200);
        // Pointer down and pointer up carry the index of the changing pointer in the action bits;
        // shifting 1 marks the second pointer, index 1.
        int pointer = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(MotionEvent.ACTION_POINTER_DOWN | pointer, 200 - first / 2, 200, 200 + first / 2, 200);
        for (float span : spans) {
            touch(MotionEvent.ACTION_MOVE, 200 - span / 2, 200, 200 + span / 2, 200);
        }
        // The second finger lifts at the last span before the first finger's ACTION_UP, so a
        // one-pointer event ends the gesture.
        touch(MotionEvent.ACTION_POINTER_UP | pointer, 200 - last / 2, 200, 200 + last / 2, 200);
        touch(MotionEvent.ACTION_UP, 200 - last / 2, 200);
    }

    /**
     * Reads the horizontal translation of the image matrix, which is the x of the image's left
     * edge in view coordinates. At scale 2 about the centre, the 800-wide image spans -200 to 600.
     */
    private float imageLeft() {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[Matrix.MTRANS_X];
    }

    @Test
    public void pinchScalesWithinZeroPointNineToMaxAndSnapsBackToOne() {
        assertEquals(3f, view.getMaxZoom(), 0f);
        // The detector starts once the span has moved past its slop, at 450.
        pinch(300, 450, 560, 675);
        // Once the detector starts at 450, the span grows to 675, a factor of 675 / 450 = 1.5.
        assertEquals(1.5f, view.getScale(), 0.001f);
        // Starting from 1.5, going from 450 to 900 doubles it, so 1.5 × 2 = 3, the maximum
        // asserted above.
        pinch(300, 450, 900);
        assertEquals(3f, view.getScale(), 0.001f);
        view.zoomTo(1f, 200, 200);
        // Shrinking here would go below 0.9. While the fingers are down the scale stops at 0.9,
        // and idling afterwards brings it back to 1.
        pinch(700, 500, 400);
        assertEquals(0.9f, view.getScale(), 0.001f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1f, view.getScale(), 0.001f);
    }

    @Test
    public void doubleTapStepsUpToMaxThenBackToOne() {
        // Each double tap adds 0.5 until getMaxZoom of 3 is reached; the next one after the
        // maximum returns to 1.
        float[] expected = {1.5f, 2f, 2.5f, 3f, 1f};
        for (float scale : expected) {
            doubleTap();
            assertEquals(scale, view.getScale(), 0.001f);
        }
    }

    @Test
    public void dragPansZoomedImageUpToItsEdgeAndFlingEndsInBounds() {
        // A fast drag whose down the view never got ends in a fling with no start event.
        touch(MotionEvent.ACTION_MOVE, 300, 200);
        touch(MotionEvent.ACTION_MOVE, 200, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        // A plain drag at scale 1 must not move the image, because the 400-wide image already
        // fills the view.
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 100, 200);
        touch(MotionEvent.ACTION_UP, 100, 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, imageLeft(), 0f);
        // Zooming to 2 about x = 200 puts the left edge at 200 - 2 × 200 = -200.
        view.zoomTo(2f, 200, 200);
        assertEquals(-200f, imageLeft(), 0.001f);
        touch(MotionEvent.ACTION_DOWN, 200, 200);
        touch(MotionEvent.ACTION_MOVE, 220, 200);
        touch(MotionEvent.ACTION_MOVE, 250, 200);
        // The image follows the whole 50 px from the down point, including the first 20 px step:
        // -200 + 50 = -150.
        assertEquals(-150f, imageLeft(), 0.001f);
        // Another 250 px would put the left edge at +100; it clamps at 0, where the image's edge
        // meets the view's.
        touch(MotionEvent.ACTION_MOVE, 500, 200);
        assertEquals(0f, imageLeft(), 0.001f);
        touch(MotionEvent.ACTION_UP, 500, 200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, imageLeft(), 0.001f);
        // A fast drag to the left flings the image past its right edge; it comes back to it.
        touch(MotionEvent.ACTION_DOWN, 300, 200);
        touch(MotionEvent.ACTION_MOVE, 250, 200);
        touch(MotionEvent.ACTION_MOVE, 150, 200);
        touch(MotionEvent.ACTION_UP, 150, 200);
        // Until the looper runs, the image has only followed the drag: 0 - 150 = -150.
        assertEquals(-150f, imageLeft(), 0.001f);
        shadowOf(Looper.getMainLooper()).idle();
        // The fling carries the image past -400, the farthest left it can go at scale 2 (400 -
        // 800), and it ends back at -400.
        assertEquals(-400f, imageLeft(), 0.001f);
    }

    @Test
    public void singleTapPerformsClick() {
        boolean[] clicked = {false};
        view.setOnClickListener(v -> clicked[0] = true);
        touch(MotionEvent.ACTION_DOWN, 50, 50);
        touch(MotionEvent.ACTION_UP, 50, 50);
        // Advances the looper 400 ms so a delayed single-tap callback can run before the click is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(clicked[0]);
    }
}
