/*
 * Serves channel and entry rows from RSSFeedDatabaseHelper's database through content URIs, and
 * opens each entry's thumbnail file. Every call first turns the URI into one of four codes with
 * match, and table, baseUri, where and whereArgs all derive from that code. The two single-row
 * codes add an _id condition taken from the URI's last segment. Writes announce a change on the
 * base URI that every query cursor watches. insert gives each new entry a _data path, which
 * openFile later reads back to open the file.
 */
package com.mivorio.dev245803.app290823;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The feed store: channels and entries over RSSFeedDatabaseHelper. Each entry gets a _data file in
 * the app's external cache folder, which holds its thumbnail.
 */
public class RSSFeedProvider extends ContentProvider {
	/**
	 * The channel codes come first on purpose: table and baseUri test match <= CHANNEL_ID to
	 * choose the channel side.
	 */
	private static final int CHANNELS = 1, CHANNEL_ID = 2, ENTRIES = 3, ENTRY_ID = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		String authority = EntriesContract.CONTENT_URI.getAuthority();
		MATCHER.addURI(authority, "channels", CHANNELS);
		MATCHER.addURI(authority, "channels/#", CHANNEL_ID);
		MATCHER.addURI(authority, "entries", ENTRIES);
		MATCHER.addURI(authority, "entries/#", ENTRY_ID);
		// entrieslist maps to the same ENTRIES code, so it reads and writes the entry table
		// exactly like entries.
		MATCHER.addURI(authority, "entrieslist", ENTRIES);
	}

	private RSSFeedDatabaseHelper helper;

	@Override
	public boolean onCreate() {
		helper = new RSSFeedDatabaseHelper(getContext());
		return true;
	}

	/**
	 * Every public entry point goes through here, so an unrecognised URI fails with
	 * IllegalArgumentException before any table is touched.
	 */
	private static int match(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return match;
	}

	private static String table(int match) {
		return match <= CHANNEL_ID ? "rssfeed_channel" : "rssfeed_entry";
	}

	/** Base URI that cursors watch and that changes are announced on. */
	private static Uri baseUri(int match) {
		return match <= CHANNEL_ID ? ChannelsContract.CONTENT_URI : EntriesContract.CONTENT_URI;
	}

	private static String where(int match, String selection) {
		// For entries/7 with selection read=0, the clause becomes (read=0) AND (_id=?), and
		// whereArgs appends 7 as the last argument so the placeholders stay in order. With no
		// selection the clause is just _id=?.
		return match == CHANNEL_ID || match == ENTRY_ID ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
	}

	private static String[] whereArgs(int match, Uri uri, String[] selectionArgs) {
		return match == CHANNEL_ID || match == ENTRY_ID
				? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() })
				: selectionArgs;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		Cursor cursor = helper.getReadableDatabase().query(table(match), projection, where(match, selection),
				whereArgs(match, uri, selectionArgs), null, null, sortOrder);
		// Watching the base URI rather than the queried one means a change announced by insert,
		// update or delete on that table reaches this cursor.
		cursor.setNotificationUri(getContext().getContentResolver(), baseUri(match));
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		// Works on a copy, so removing has_date leaves the caller's ContentValues unchanged.
		values = new ContentValues(values);
		// The entry table has no has_date column.
		values.remove("has_date");
		long id = helper.getWritableDatabase().insert(table(match), null, values);
		// SQLiteDatabase.insert returns -1 on failure, and returning null here also skips the
		// _data path and the change notification.
		if (id < 0) {
			return null;
		}
		// Only the ENTRIES code gets a file path, named after the new row id, so entry 12 gets a
		// file called 12 in the cache folder. A second write is needed because the id is known
		// only after the insert.
		if (match == ENTRIES) {
			ContentValues data = new ContentValues();
			data.put("_data", new File(Environment.getExternalStorageDirectory(),
					"Android/data/com.mivorio.dev245803.app290823/cache/" + id).getPath());
			helper.getWritableDatabase().update("rssfeed_entry", data, "_id=?", new String[] { String.valueOf(id) });
		}
		getContext().getContentResolver().notifyChange(baseUri(match), null);
		return ContentUris.withAppendedId(baseUri(match), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = helper.getWritableDatabase().update(table(match), values, where(match, selection),
				whereArgs(match, uri, selectionArgs));
		getContext().getContentResolver().notifyChange(baseUri(match), null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		int count = helper.getWritableDatabase().delete(table(match), where(match, selection),
				whereArgs(match, uri, selectionArgs));
		getContext().getContentResolver().notifyChange(baseUri(match), null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		int match = match(uri);
		// For channels/3 this gives the item type ending in the authority and rssfeed_channel. For
		// entries it gives the dir type ending in rssfeed_entry. Both use the entries authority.
		return (match == CHANNEL_ID || match == ENTRY_ID ? "vnd.android.cursor.item/vnd." : "vnd.android.cursor.dir/vnd.")
				+ EntriesContract.CONTENT_URI.getAuthority() + "." + table(match);
	}

	/** Opens an entry's _data file (its thumbnail), creating the folder for writing. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only single-entry URIs have a file, so channel and list URIs are reported as not found.
		// Unknown URIs have already thrown IllegalArgumentException inside match.
		if (match(uri) != ENTRY_ID) {
			throw new FileNotFoundException(uri.toString());
		}
		// Goes through query so the same _id condition applies. A missing row and a null _data
		// both end as FileNotFoundException.
		Cursor cursor = query(uri, new String[] { "_data" }, null, null, null);
		String path = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		if (path == null) {
			throw new FileNotFoundException(uri.toString());
		}
		File file = new File(path);
		// Creating the parent folder lets a write mode create the file on first use. A read mode
		// on a file that was never written still fails inside open.
		file.getParentFile().mkdirs();
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}
}
