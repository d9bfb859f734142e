/*
 * Adapts one shared cursor to a fragment pager: getItem moves the cursor to the page's row and
 * lets the subclass build that page from the row.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/** A pager adapter with one page per cursor row; subclasses build the page for a row. */
public abstract class RSSCursorFragmentAdapter extends FragmentStatePagerAdapter {
	protected final Context context;
	protected final Cursor cursor;

	public RSSCursorFragmentAdapter(Context context, FragmentManager fm, Cursor cursor) {
		super(fm);
		this.context = context;
		this.cursor = cursor;
	}

	/** Builds the page for the row the cursor stands on. */
	public abstract Fragment createFragment(Context context, Cursor cursor);

	@Override
	public Fragment getItem(int position) {
		// The cursor moves on every call, so createFragment must read the row's values at once and
		// not keep the cursor for later use.
		cursor.moveToPosition(position);
		return createFragment(context, cursor);
	}

	@Override
	public int getCount() {
		return cursor.getCount();
	}
}
