/*
 * Header view for pull-to-refresh lists: a label, an arrow and a progress bar inflated from a
 * layout. The owner drives it through a sequence of states: pull shows the arrow, release flips
 * it, refreshing swaps it for the spinner, and resetArrow flips it back. Each state sets its own
 * label from the stored strings.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class PullToRefreshHeader extends FrameLayout {

	private final TextView labelText;
	private final ImageView arrowView;
	private final ProgressBar progressBar;

	/**
	 * Both flips rotate the arrow half a turn around its own centre in 150 ms at constant speed.
	 */
	private final Animation flipToRelease;
	private final Animation flipToPull;

	/**
	 * The label setters only store text; it appears on the next state call that sets the label.
	 */
	private String pullLabel;
	private String releaseLabel;
	private String refreshingLabel;

	public PullToRefreshHeader(final Context context, final int direction, final String releaseLabel, final String pullLabel, final String refreshingLabel) {
		super(context);

        // Inflate layout
        final ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this);
	    labelText = (TextView) root.findViewById(R.id.pull_to_refresh_text);
	    arrowView = (ImageView) root.findViewById(R.id.pull_to_refresh_image);
	    progressBar = (ProgressBar) root.findViewById(R.id.pull_to_refresh_progress);

		// Animations
		final LinearInterpolator interpolator = new LinearInterpolator();

		flipToRelease = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		flipToRelease.setInterpolator(interpolator);
		flipToRelease.setDuration(150);
		// fillAfter keeps the arrow at its final angle after the animation ends; without it the
		// arrow would snap back to 0.
		flipToRelease.setFillAfter(true);

		flipToPull = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		flipToPull.setInterpolator(interpolator);
		flipToPull.setDuration(150);
		flipToPull.setFillAfter(true);

        this.releaseLabel = releaseLabel;
        this.pullLabel = pullLabel;
        this.refreshingLabel = refreshingLabel;

        // Get refresh image direction
        switch (direction) {
            // A direction of 2 uses the up arrow; any other value uses the down arrow.
            case 2:
                arrowView.setImageResource(R.drawable.pulltorefresh_up_arrow);
                break;
            default:
                arrowView.setImageResource(R.drawable.pulltorefresh_down_arrow);
                break;
        }
	}

    public final void showPullState() {
		labelText.setText(pullLabel);

		// Needed after showRefreshingState, which hides the arrow and shows the spinner; this
		// restores both.
		this.arrowView.setVisibility(View.VISIBLE);
		this.progressBar.setVisibility(View.GONE);
	}

    public final void showReleaseState() {
		labelText.setText(releaseLabel);

		// Clearing first drops any running or held flip, so the new rotation starts cleanly
		// instead of being ignored.
		arrowView.clearAnimation();
		arrowView.startAnimation(flipToRelease);
	}

    public final void showRefreshingState() {
		labelText.setText(refreshingLabel);

		arrowView.clearAnimation();
		// INVISIBLE keeps the arrow's layout space, so the label does not shift while the spinner
		// is shown.
		arrowView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
	}


    public final void resetArrow() {
        labelText.setText(pullLabel);

        arrowView.clearAnimation();
        // Rotates from -180 back to 0, undoing showReleaseState when the user pulls back without
        // releasing.
        arrowView.startAnimation(flipToPull);
    }

    public final void setPullLabel(final String pullLabel) {
		this.pullLabel = pullLabel;
	}

    public final void setRefreshingLabel(final String refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
	}

    public final void setReleaseLabel(final String releaseLabel) {
		this.releaseLabel = releaseLabel;
	}

	public final void setTextColor(final int color) {
		labelText.setTextColor(color);
	}
}
