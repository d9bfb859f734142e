/*
 * Row state for RSSEntryCursorAdapter: the views newView finds once, and the entry id bindView
 * last bound.
 */
package com.mivorio.dev245803.app290823;

import android.widget.ImageView;
import android.widget.TextView;

public final class EntryViewHolder {
	TextView titleView = null;
	TextView descriptionView = null;
	TextView dateView = null;
	ImageView thumbnailView = null;
	int entryId = 0;

	protected EntryViewHolder() {
	}
}
