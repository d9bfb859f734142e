/*
 * Two content URIs on the same provider authority, one for entries and one for entrieslist;
 * RSSEntryCursorAdapter appends entry ids to CONTENT_URI.
 */
package com.mivorio.dev245803.app290823;

import android.net.Uri;
import android.provider.BaseColumns;

public final class EntriesContract implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://com.mivorio.dev245803.app290823.provider.RSSFeed/entries");

	public static final Uri LIST_CONTENT_URI = Uri
			.parse("content://com.mivorio.dev245803.app290823.provider.RSSFeed/entrieslist");
}
