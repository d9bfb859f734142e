/*
 * Exposes the content URI for channels; the _ID column name comes from BaseColumns.
 */
package com.mivorio.dev245803.app290823;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ChannelsContract implements BaseColumns {
	public static final Uri CONTENT_URI = Uri.parse("content://com.mivorio.dev245803.app290823.provider.RSSFeed/channels");
}
