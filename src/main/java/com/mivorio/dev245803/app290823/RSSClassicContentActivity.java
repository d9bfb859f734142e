/*
 * Queries a channel's entries ordered by _id and hands the open cursor to the pager's adapter. It
 * then walks the cursor to the requested entry's row and shows that page; with no match, the pager
 * stays on its first page. The cursor stays open for the activity's life, because pages are built
 * from it on demand, and is closed in onDestroy.
 */
package com.mivorio.dev245803.app290823;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Pages through one channel's entries, one RSSContentFragment each. Extras: CHANNEL_ID (long) and
 * ENTRY_ID (long), the _id of the entry to open at.
 */
public class RSSClassicContentActivity extends SherlockFragmentActivity {
	/** Handed to every page; no option is defined yet. */
	int displayOptions = 0;
	private Cursor cursor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_content_pager);
		long channelId = getIntent().getLongExtra("CHANNEL_ID", -1);
		long entryId = getIntent().getLongExtra("ENTRY_ID", -1);
		cursor = getContentResolver().query(EntriesContract.CONTENT_URI, null, "channel_id=?",
				new String[] { String.valueOf(channelId) }, EntriesContract._ID);
		ViewPager pager = (ViewPager) findViewById(R.id.feed_content_pager);
		pager.setAdapter(new FragmentContentAdapter(this, this, getSupportFragmentManager(), cursor));
		int idColumn = cursor.getColumnIndexOrThrow(EntriesContract._ID);
		while (cursor.moveToNext()) {
			if (cursor.getLong(idColumn) == entryId) {
				pager.setCurrentItem(cursor.getPosition());
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cursor.close();
	}

	/** The entry's content, else its description, else its summary. */
	static String getEntryContent(Cursor cursor) {
		for (String column : new String[] { "content", "description" }) {
			String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
			// An empty string counts as missing, so empty content falls back to the description;
			// the summary is returned even when it is null or empty.
			if (value != null && value.length() > 0) {
				return value;
			}
		}
		return cursor.getString(cursor.getColumnIndexOrThrow("summary"));
	}
}
