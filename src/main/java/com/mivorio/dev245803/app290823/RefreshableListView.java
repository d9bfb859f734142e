/*
 * ListView whose public setEmptyView forwards to the owning PullToRefreshListView. applyEmptyView,
 * from EmptyViewHost, is the route that sets the empty view on this list itself.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;

final class RefreshableListView extends ListView implements EmptyViewHost {
	final PullToRefreshListView refreshView;

	public RefreshableListView(PullToRefreshListView refreshView, Context context, AttributeSet attrs) {
		super(context, attrs);
		this.refreshView = refreshView;
	}

	@Override
	public final void applyEmptyView(View emptyView) {
		super.setEmptyView(emptyView);
	}

	@Override
	public final ContextMenu.ContextMenuInfo getContextMenuInfo() {
		return super.getContextMenuInfo();
	}

	@Override
	public final void setEmptyView(View emptyView) {
		refreshView.setEmptyView(emptyView);
	}

}
