/*
 * Builds one RSSContentFragment per entry row. createFragment reads the title, link and pubdate
 * from the row the cursor is on, gets the content through
 * RSSClassicContentActivity.getEntryContent, and passes all of them on with the activity's display
 * options.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.Date;

public final class FragmentContentAdapter extends RSSCursorFragmentAdapter {
	final RSSClassicContentActivity activity;

	public FragmentContentAdapter(RSSClassicContentActivity activity, Context context, FragmentManager fm, Cursor cursor) {
		super(context, fm, cursor);
		this.activity = activity;
	}

	@Override
	public final Fragment createFragment(Context context, Cursor cursor) {
		String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
		String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
		String content = RSSClassicContentActivity.getEntryContent(cursor);
		String date = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
		// Stays empty when pubdate is null, empty or not parseable by DateUtils; otherwise it is
		// formatted relative to the current time.
		String formattedDate = "";

		if (date != null && !date.equals("")) {
			Date parsedDate = DateUtils.parseDate(date);
			Date currentDate = new Date();
			if (parsedDate != null) {
				formattedDate = DateUtils.formatRelativeDate(context, parsedDate, currentDate);
			}
		}
		return RSSContentFragment.newInstance(title, link, content, formattedDate, activity.displayOptions);
	}
}
