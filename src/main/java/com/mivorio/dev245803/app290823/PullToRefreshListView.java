/*
 * Stacks a header above a list in a vertical LinearLayout and hides the header with a negative top
 * padding equal to its height. Touches go to the list until onInterceptTouchEvent takes a downward
 * drag that starts at the list's top. onTouchEvent then moves the padding with the finger and
 * steps through PULL, RELEASE and REFRESHING, changing the header's look at each step. Reaching
 * REFRESHING calls the listener once. The header stays shown until the owner calls
 * onRefreshComplete(), and until then every touch passes to the list.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A list with a hidden header above it: pulling the list down from its top shows the header, and
 * releasing past the header's height starts a refresh until onRefreshComplete is called.
 */
public class PullToRefreshListView extends LinearLayout {

    /** Told when the user releases the list past its header. */
    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int PULL = 0;
    private static final int RELEASE = 1;
    private static final int REFRESHING = 2;

    private final PullToRefreshHeader header;
    private final RefreshableListView list;
    private final FrameLayout listFrame;
    /**
     * The header's natural height, measured once; it sets both how far the header is hidden and
     * how far the user must pull before a release starts a refresh.
     */
    private final int headerHeight;
    private final int touchSlop;

    /**
     * PULL while idle or pulled short, RELEASE once pulled past the header, REFRESHING from the
     * release until onRefreshComplete().
     */
    private int state = PULL;
    private float startY;
    private OnRefreshListener refreshListener;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        header = new PullToRefreshHeader(context, 1,
                context.getString(R.string.pull_to_refresh_release_label),
                context.getString(R.string.pull_to_refresh_pull_label),
                context.getString(R.string.pull_to_refresh_refreshing_label));
        header.showPullState();
        addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Measured before any layout pass, so headerHeight is known at once and the header can
        // start hidden.
        header.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        headerHeight = header.getMeasuredHeight();

        list = new RefreshableListView(this, context, attrs);
        listFrame = new FrameLayout(context);
        listFrame.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Height 0 with weight 1 gives the list all the space below the header.
        addView(listFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        showHeader(-headerHeight);
    }

    public final ListView getRefreshableView() {
        return list;
    }

    public final void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    /** Ends the refreshing state and hides the header again. */
    public final void onRefreshComplete() {
        state = PULL;
        header.showPullState();
        showHeader(-headerHeight);
    }

    /** Places the empty view over the list; the list shows it while its adapter is empty. */
    public void setEmptyView(View emptyView) {
        ViewParent parent = emptyView.getParent();
        // An empty view already in the frame stays where it is; a view elsewhere is detached
        // first, because a view can have only one parent.
        if (parent != listFrame) {
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(emptyView);
            }
            listFrame.addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        ((EmptyViewHost) list).applyEmptyView(emptyView);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (state == REFRESHING) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Recorded here so that the pulled distance in onTouchEvent counts from where the
            // finger first went down, slop included.
            startY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Takes over only a downward drag past the touch slop while the list is at its top;
            // other moves stay with the list.
            return event.getY() - startY > touchSlop && isListAtTop();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (state == REFRESHING) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                // Claims the gesture only when the list is at its top.
                return isListAtTop();
            case MotionEvent.ACTION_MOVE:
                // Clamped at 0, so dragging back above the start keeps the header hidden. With a
                // 60 px header, pulling 80 px gives padding 20 and RELEASE, while pulling 40 px
                // gives padding -20, showing the lower 40 px of the header.
                int pulled = Math.max(0, (int) (event.getY() - startY));
                showHeader(pulled - headerHeight);
                if (state == PULL && pulled > headerHeight) {
                    state = RELEASE;
                    header.showReleaseState();
                } else if (state == RELEASE && pulled <= headerHeight) {
                    state = PULL;
                    header.resetArrow();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (state == RELEASE) {
                    state = REFRESHING;
                    header.showRefreshingState();
                    // Padding 0 shows the whole header while refreshing.
                    showHeader(0);
                    if (refreshListener != null) {
                        refreshListener.onRefresh();
                    }
                    return true;
                }
                // A release short of the header only hides it again, as a cancel does.
            case MotionEvent.ACTION_CANCEL:
                if (state == RELEASE) {
                    header.resetArrow();
                }
                state = PULL;
                showHeader(-headerHeight);
                return true;
        }
        return false;
    }

    private boolean isListAtTop() {
        View first = list.getChildAt(0);
        // An empty list counts as being at the top; otherwise the first item must be visible with
        // its top edge not scrolled above the list.
        return first == null || (list.getFirstVisiblePosition() == 0 && first.getTop() >= 0);
    }

    /** Moves the header's top edge to the given offset; minus its height hides it. */
    private void showHeader(int top) {
        setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
    }
}
