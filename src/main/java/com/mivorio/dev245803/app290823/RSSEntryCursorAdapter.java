/*
 * Binds each row of an entries cursor to a list item: the title as parsed HTML, a summary only
 * when it adds something, a relative or absolute publish date, and an optional thumbnail. newView
 * inflates the row and stores an EntryViewHolder in its tag, and bindView fills that holder from
 * the current cursor row. Thumbnails come from a static cache of soft bitmap references keyed by
 * entry URI, or from a ThumbnailLoadTask that fills the cache when it finishes. When the cursor's
 * data changes, onContentChanged requeries and scrolls so the entry that was at the top stays in
 * place.
 */
package com.mivorio.dev245803.app290823;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

public final class RSSEntryCursorAdapter extends CursorAdapter {
	/**
	 * Maps an entry URI string to a SoftReference holding its decoded Bitmap. It is static, so
	 * every adapter instance shares it, and ThumbnailLoadTask writes to it in onPostExecute.
	 * Entries whose bitmap has been reclaimed are removed lazily in bindView.
	 */
	final protected static ConcurrentHashMap bitmapCache = new ConcurrentHashMap(15);
	/**
	 * Used for every title parse, so images embedded in title HTML become the placeholder drawable
	 * instead of being fetched.
	 */
	static Html.ImageGetter imageGetter = new PlaceholderImageGetter();
	final protected LayoutInflater inflater;
	/**
	 * Color 0 is fully transparent, so an image in a title draws nothing visible.
	 */
	protected static ColorDrawable placeholderDrawable = new ColorDrawable(0);

	protected Context context;
	protected int layoutResId;
	protected int idColumn;
	protected int titleColumn;
	protected int summaryColumn;
	protected int linkColumn;
	protected int contentColumn;
	protected int pubDateColumn;
	protected int thumbColumn;
	protected int mediaLinkColumn;
	/**
	 * When true, bindView checks media_link before thumb to decide whether a thumbnail exists;
	 * neither constructor sets it.
	 */
	protected boolean preferMediaLink = false;
	protected boolean showThumbnails = false;
	/**
	 * newView resizes the thumbnail only when thumbWidth and thumbHeight are both non-zero; at the
	 * default of 0 the layout's own size stays.
	 */
	protected int thumbWidth = 0;
	protected int thumbHeight = 0;
	protected int thumbGravity = Gravity.CENTER;
	protected int titleViewId;
	protected int descriptionViewId;
	protected int dateViewId;
	protected int thumbnailViewId;
	protected ListView listView;
	/**
	 * When true, onContentChanged subtracts one from the first visible position so list positions
	 * line up with cursor rows while a header sits at position 0.
	 */
	protected boolean hasHeaderView;

	// lv is used to keep the scroll position when the content changes
	public RSSEntryCursorAdapter(Context context, Cursor cursor, ListView lv, int resid) {
		// autoRequery true makes CursorAdapter observe the cursor, which is what leads to
		// onContentChanged when the data changes.
		super(context, cursor, true);

		this.context = context;
		inflater = LayoutInflater.from(context);
		layoutResId = resid;

		// Column indices are resolved once here, so later cursors must keep the same column
		// layout. A missing column throws IllegalArgumentException now rather than during binding.
		idColumn = cursor.getColumnIndexOrThrow(EntriesContract._ID);
		titleColumn = cursor.getColumnIndexOrThrow("title");
		summaryColumn = cursor.getColumnIndexOrThrow("summary");
		linkColumn = cursor.getColumnIndexOrThrow("link");
		contentColumn = cursor.getColumnIndexOrThrow("content");
		pubDateColumn = cursor.getColumnIndexOrThrow("pubdate");
		thumbColumn = cursor.getColumnIndexOrThrow("thumb");
		mediaLinkColumn = cursor.getColumnIndexOrThrow("media_link");

		// defaults can be overridden
		titleViewId = R.id.entry_title;
		descriptionViewId = R.id.entry_description;
		dateViewId = R.id.entry_date;

		listView = lv;
		hasHeaderView = false;
	}

	// lv is used to keep the scroll position when the content changes
	public RSSEntryCursorAdapter(Context context, Cursor cursor, ListView lv, int resid, byte ignoreThis) {
		// Same as the first constructor, except that thumbnails are turned on and read from the
		// R.id.thumbnail view.
		super(context, cursor, true);

		this.context = context;
		inflater = LayoutInflater.from(context);
		layoutResId = resid;

		idColumn = cursor.getColumnIndexOrThrow(EntriesContract._ID);
		titleColumn = cursor.getColumnIndexOrThrow("title");
		summaryColumn = cursor.getColumnIndexOrThrow("summary");
		linkColumn = cursor.getColumnIndexOrThrow("link");
		contentColumn = cursor.getColumnIndexOrThrow("content");
		pubDateColumn = cursor.getColumnIndexOrThrow("pubdate");
		thumbColumn = cursor.getColumnIndexOrThrow("thumb");
		mediaLinkColumn = cursor.getColumnIndexOrThrow("media_link");

		// defaults can be overridden
		titleViewId = R.id.entry_title;
		descriptionViewId = R.id.entry_description;
		dateViewId = R.id.entry_date;

		thumbnailViewId = R.id.thumbnail;
		showThumbnails = true;

		listView = lv;
		hasHeaderView = false;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		if (view == null || cursor == null) {
			return;
		}

		EntryViewHolder holder = (EntryViewHolder) view.getTag();

		// A view not created by newView carries no holder and is left untouched.
		if (holder == null) {
			return;
		}
		// Stored so onContentChanged can tell which entry sits at the top of the list.
		holder.entryId = cursor.getInt(idColumn);

		if (showThumbnails && holder.thumbnailView != null) {
			ImageView thumbView = holder.thumbnailView;
			if (thumbView != null && cursor != null) {
				String thumbToUse = null;

				// Clearing the tag first detaches any ThumbnailLoadTask started for this recycled
				// view's earlier row, because a task draws only into a view still tagged with
				// itself.
				thumbView.setTag(null);

				// Any exception in the thumbnail step is caught and ignored, so the title, summary
				// and date below are still bound.
				try {
					// The cache key and the load URI are both the entry's own content URI, for
					// example entries/42 for id 42, not the thumb or media_link text.
					Uri itemNewsUri = ContentUris.withAppendedId(EntriesContract.CONTENT_URI,
							cursor.getInt(idColumn));
					if (itemNewsUri != null) {
						Bitmap cached = null;
						String uriString = itemNewsUri.toString();
						SoftReference bitmapRef = (SoftReference) bitmapCache.get(uriString);
						if (bitmapRef != null) {
							cached = (Bitmap) bitmapRef.get();
							// A reclaimed reference is dropped so the next lookup goes straight to
							// the load path.
							if (cached == null) {
								bitmapCache.remove(uriString);
							}
						}
						if (cached != null) {
							thumbView.setImageBitmap(cached);
							thumbView.setTag(null);
						}
						else {
							// With preferMediaLink set, a null or empty media_link falls back to
							// thumb; without it, media_link is ignored.
							if (preferMediaLink) {
								thumbToUse = cursor.getString(mediaLinkColumn);
								if (thumbToUse == null || thumbToUse.equals("")) {
									thumbToUse = cursor.getString(thumbColumn);
								}
							}
							else {
								thumbToUse = cursor.getString(thumbColumn);
							}

							// These strings only decide whether a thumbnail exists; the task reads
							// the bitmap itself through the entry URI.
							if (thumbToUse == null || thumbToUse.equals("")) {
								thumbView.setImageResource(R.drawable.rss_feed_default);
							}
							else {
								// Blanked so a recycled row does not show the previous entry's
								// picture while the task runs.
								thumbView.setImageBitmap(null);
								ThumbnailLoadTask task = new ThumbnailLoadTask(this, thumbView);
								thumbView.setTag(task);
								task.execute(new Uri[]{itemNewsUri});
							}
						}
					}
				}
				catch (Exception e) {
				}
			}
		}

		if (holder.titleView != null) {
			String title = cursor.getString(titleColumn);
			if (title != null) {
				// Markup is rendered, with images replaced through imageGetter; a null title
				// becomes an empty string.
				holder.titleView.setText(Html.fromHtml(title, imageGetter, null));
			}
			else {
				holder.titleView.setText("");
			}
		}

		if (holder.descriptionView != null) {
			String descr = cursor.getString(summaryColumn);
			if (descr != null) {
				String title = cursor.getString(titleColumn);
				// The summary is hidden when it is null, empty or identical to the title, so a row
				// never shows the same text twice.
				if (descr.equals(title) || descr.equals("")) {
					holder.descriptionView.setVisibility(View.GONE);
				}
				else {
					// Only leading whitespace is removed, so "\n  Breaking news " becomes
					// "Breaking news ".
					descr = descr.replaceAll("^\\s+", "");
					holder.descriptionView.setText(descr);
					// Visibility is set back explicitly because a recycled view may have been
					// hidden for an earlier row.
					if (holder.descriptionView.getVisibility() != View.VISIBLE) {
						holder.descriptionView.setVisibility(View.VISIBLE);
					}
				}
			}
			else {
				holder.descriptionView.setVisibility(View.GONE);
			}
		}

		if (holder.dateView != null) {
			String pubDate = cursor.getString(pubDateColumn);
			if (pubDate != null && !pubDate.equals("")) {
				Date date = DateUtils.parseDate(pubDate);
				Date currentDate = new Date();
				if (date != null) {
					String dateText = null;
					// entries younger than three days get a relative age, older ones the full date
					if (this.context != null) {
						long age = currentDate.getTime() - date.getTime();
						// A negative age, meaning a pubdate in the future, skips every bucket and
						// falls through to the absolute format below, as does a null context.
						if (age >= 0L) {
							if (age < 60000L) {
								long seconds = age / 1000L;
								dateText = this.context.getResources().getQuantityString(R.plurals.seconds_ago,
										(int) seconds, Long.valueOf(seconds));
							}
							else if (age < 3600000L) {
								// For example, 5,400,000 ms (90 minutes) fails the first two tests
								// and lands in the hour bucket, where 5,400,000 / 3,600,000 = 1
								// gives hours_ago a quantity of 1.
								long minutes = age / 60000L;
								if (minutes >= 0L) {
									dateText = this.context.getResources().getQuantityString(R.plurals.minutes_ago,
											(int) minutes, Long.valueOf(minutes));
								}
							}
							else if (age < 86400000L) {
								long hours = age / 3600000L;
								if (hours >= 0L) {
									dateText = this.context.getResources().getQuantityString(R.plurals.hours_ago,
											(int) hours, Long.valueOf(hours));
								}
							}
							else if (age < 259200000L) {
								// 259,200,000 ms is three days. An age of 200,000,000 ms gives 2
								// here, followed by the short time of day.
								long days = age / 86400000L;
								if (days >= 0L) {
									dateText = this.context.getResources().getQuantityString(R.plurals.days_ago,
											(int) days, Long.valueOf(days)) + " - "
											+ DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
								}
							}
						}
					}
					// Reached for ages of three days or more, for future dates and for a missing
					// context: the medium date plus the short time.
					if (dateText == null) {
						dateText = DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) + " - "
								+ DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
					}
					holder.dateView.setText(dateText);
				}
				else {
					// DateUtils could not parse the text, so the field is cleared rather than left
					// showing a recycled row's date.
					holder.dateView.setText("");
				}
			}
			else {
				holder.dateView.setText("");
			}
		}
		return;
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with attachToRoot set to false, because the ListView attaches the row itself.
		View view = inflater.inflate(layoutResId, parent, false);
		EntryViewHolder holder;

		if (view != null) {
			// Finding the child views once here spares bindView a lookup on every bind. An id
			// missing from the layout leaves that holder field null, and bindView then skips it.
			holder = new EntryViewHolder();
			holder.titleView = (TextView) view.findViewById(titleViewId);
			holder.descriptionView = (TextView) view.findViewById(descriptionViewId);
			holder.dateView = (TextView) view.findViewById(dateViewId);
			if (showThumbnails) {
				holder.thumbnailView = (ImageView) view.findViewById(thumbnailViewId);
			}
			else {
				holder.thumbnailView = null;
			}
			if (thumbWidth != 0 && thumbHeight != 0) {
				if (holder.thumbnailView != null) {
					holder.thumbnailView.setLayoutParams(new FrameLayout.LayoutParams(thumbWidth, thumbHeight,
							thumbGravity));
					// The selector overlay, if the layout has one, gets the same size and gravity
					// so it covers the thumbnail exactly.
					ImageView selectorView = (ImageView) view.findViewById(R.id.thumbnail_selector);
					if (selectorView != null) {
						selectorView.setLayoutParams(new FrameLayout.LayoutParams(thumbWidth, thumbHeight, thumbGravity));
					}
				}
			}
			view.setTag(holder);
		}
		return view;
	}

	@Override
	protected final void onContentChanged() {
		// -1 means nothing was recorded. Both values stay -1 when there is no list view or no
		// visible row with a holder, and itemId stays -1 when the header is the top row.
		int tmpFirst = -1;
		int itemId = -1;
		if (listView != null) {
			tmpFirst = listView.getFirstVisiblePosition();
			if (hasHeaderView) {
				tmpFirst--;
			}
			if (tmpFirst >= 0) {
				// Child 0 is the top visible row; its holder gives the entry id before the cursor
				// is requeried.
				View topItem = listView.getChildAt(0);
				if (topItem != null) {
					EntryViewHolder holder = (EntryViewHolder) topItem.getTag();
					if (holder != null) {
						itemId = holder.entryId;
					}
				}
			}
		}

		// The base class requeries the cursor here, so the id had to be captured first.
		super.onContentChanged();

		if (itemId != -1) {
			if (listView != null) {
				int offset = 0;
				boolean found = false;
				Cursor cursor = getCursor();
				int curPos = 0;
				if (cursor != null && !cursor.isClosed()) {
					if (cursor.moveToFirst()) {
						// Linear scan for the recorded id; when it is found, curPos is the entry's
						// row index in the new cursor.
						do {
							if (cursor.getInt(idColumn) == itemId) {
								found = true;
								break;
							}
							curPos++;
						} while (cursor.moveToNext());
					}
				}
				if (found) {
					// Equal positions mean the entry kept its index, so the scroll is left alone.
					if (curPos != tmpFirst) {
						// Example with a header: a first visible position of 5 gives tmpFirst 4.
						// If three entries were added above it, curPos is 7 and offset = 7 - 4 + 5
						// = 8, which is row 7 plus the header.
						offset = curPos - tmpFirst + listView.getFirstVisiblePosition();
						View topItem = listView.getChildAt(0);
						int topItemOffset = 0;
						if (topItem != null) {
							// Reusing the top child's pixel offset keeps the entry at the same
							// height on screen, not just first in the list.
							topItemOffset = topItem.getTop();
						}
						listView.setSelectionFromTop(offset, topItemOffset);
					}
				}
			}
		}
	}
}
