/*
 * Drives PullToRefreshListView with single-pointer touches inside a real activity and checks its
 * header and refresh callback. The header is hidden by a negative top padding read after layout,
 * so pull distances are given as multiples of it. label and progress read the header's text and
 * spinner, and refreshes counts listener calls.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PullToRefreshListViewTest {
    private Activity activity;
    private PullToRefreshListView view;
    private int refreshes;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PullToRefreshListView(activity);
        view.setOnRefreshListener(() -> refreshes++);
        activity.setContentView(view);
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // Every event is at x = 10, with the current uptime as both its down time and event time.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, y, 0));
    }

    private void pull(float distance, boolean release) {
        // Down at 10 with a first move to 30 before the real distance; the pull is measured from
        // the down point.
        touch(MotionEvent.ACTION_DOWN, 10);
        touch(MotionEvent.ACTION_MOVE, 30);
        touch(MotionEvent.ACTION_MOVE, 10 + distance);
        if (release) {
            touch(MotionEvent.ACTION_UP, 10 + distance);
        }
    }

    private String label() {
        return ((TextView) view.findViewById(R.id.pull_to_refresh_text)).getText().toString();
    }

    private int progress() {
        return view.findViewById(R.id.pull_to_refresh_progress).getVisibility();
    }

    @Test
    public void pullPastHeaderRefreshesOnceUntilComplete() {
        view.getRefreshableView().setAdapter(new ArrayAdapter<>(activity,
                android.R.layout.simple_list_item_1, Arrays.asList("a", "b", "c")));
        shadowOf(Looper.getMainLooper()).idle();
        // A negative value: the top padding that keeps the header out of view, read once the idle
        // has laid out the list.
        int hidden = view.getPaddingTop();

        // Pulled half the header height and released before the threshold, the header springs back
        // without a refresh.
        pull(-hidden / 2f, true);
        assertEquals(0, refreshes);
        assertEquals(hidden, view.getPaddingTop());

        pull(-hidden * 2f, false);
        // Pulled twice the header height, the label asks the user to release, and no refresh has
        // fired yet.
        assertEquals(activity.getString(R.string.pull_to_refresh_release_label), label());
        touch(MotionEvent.ACTION_UP, -hidden * 2f);
        assertEquals(activity.getString(R.string.pull_to_refresh_refreshing_label), label());
        assertEquals(View.VISIBLE, progress());
        assertEquals(0, view.getPaddingTop());
        // The release triggered the only refresh; a second full pull during the refresh does not
        // add one.
        pull(-hidden * 2f, true);
        assertEquals(1, refreshes);

        // Completing resets the label, hides the spinner and restores the hidden padding.
        view.onRefreshComplete();
        assertEquals(activity.getString(R.string.pull_to_refresh_pull_label), label());
        assertEquals(View.GONE, progress());
        assertEquals(hidden, view.getPaddingTop());
    }

    @Test
    public void emptyAdapterShowsEmptyViewSetOnTheList() {
        TextView empty = new TextView(activity);
        view.getRefreshableView().setEmptyView(empty);
        view.getRefreshableView().setAdapter(new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, new ArrayList<>()));
        // While the adapter is empty, the empty view set on the inner list is shown and the list
        // itself is hidden.
        assertSame(empty, view.getRefreshableView().getEmptyView());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, view.getRefreshableView().getVisibility());
    }
}
