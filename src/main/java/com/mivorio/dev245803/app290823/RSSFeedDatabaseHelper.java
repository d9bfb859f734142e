/*
 * Opens the SQLite file rssfeed.db at schema version 2, with a channel table and an entry table,
 * and trims oversized channels each time a helper is constructed. Because trimOldEntries calls
 * getWritableDatabase from the constructor, creating or upgrading the schema happens then rather
 * than at first use. Upgrading from 1 to 2 only adds the media_link column. Any other version pair
 * drops both tables, empties the external cache directory and recreates the schema.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;

import java.io.File;

final class RSSFeedDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Computed once in the static block from the assertion status requested for RSSFeedProvider.
	 * When assertions are on, onUpgrade rejects any target version other than 2.
	 */
	private static final boolean assertionsDisabled;

	RSSFeedDatabaseHelper(Context context) {
		super(context, "rssfeed.db", null, 2);
		trimOldEntries();
	}

	/**
	 * Only direct children are deleted; a subdirectory that still has contents stays, because
	 * File.delete does not remove non-empty directories.
	 */
	private static void clearCacheDirectory() {
		File cacheDirectory = new File(Environment.getExternalStorageDirectory() + "/Android/data/"
				+ "com.mivorio.dev245803.app290823" + "/cache");
		if (cacheDirectory.isDirectory()) {
			String[] allFiles = cacheDirectory.list();
			for (int i = 0; i < allFiles.length; i++) {
				new File(cacheDirectory, allFiles[i]).delete();
			}
		}
	}

	// channels with more than 200 entries are cut back to their newest 100
	private void trimOldEntries() {
		Cursor cursor = null;
		SQLiteDatabase db = getWritableDatabase();
		Cursor channelcursor = db.rawQuery("SELECT * FROM rssfeed_channel", null);
		if (channelcursor != null && channelcursor.moveToFirst()) {
			long channel_id;
			do {
				// Column 0 of SELECT * is _id, following the schema in onCreate.
				channel_id = channelcursor.getLong(0);
				SQLiteStatement countEntries = db.compileStatement("SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id=" + channel_id);
				long count = countEntries.simpleQueryForLong();
				countEntries.close();
				String bySort = "";
				if (count > 200L) {
					// In SQLite, LIMIT -1 means no limit, so this selects every row after the
					// newest 100 by pubdate text; for a channel with 250 entries it yields 150
					// rows.
					bySort = "SELECT * FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id="
							+ channel_id + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)";
					if (cursor != null) {
						cursor.close();
					}
					cursor = db.rawQuery(bySort, null);
					if (cursor.moveToFirst()) {
						do {
							// The stored file paths are read before the rows are deleted, because
							// afterwards nothing records them.
							int dataIndex = cursor.getColumnIndex("_data");
							if (dataIndex != -1 && !cursor.isNull(dataIndex)) {
								String fileName = cursor.getString(dataIndex);
								File f = new File(fileName);
								if (f.exists()) {
									f.delete();
								}
							}
						}
						while (cursor.moveToNext());
					}
					String deleteRaw = "DELETE FROM rssfeed_entry WHERE _id in( SELECT _id FROM rssfeed_entry WHERE channel_id="
							+ channel_id + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)";
					db.execSQL(deleteRaw);

				}
			} while (channelcursor.moveToNext());
		}
		if (channelcursor != null) {
			channelcursor.close();
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		// title and link are both UNIQUE, so a second channel that repeats either value violates
		// the constraint.
		db.execSQL("CREATE TABLE rssfeed_channel (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT UNIQUE,link TEXT UNIQUE,last_update TEXT);");

		db.execSQL("CREATE TABLE rssfeed_entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,title TEXT,description TEXT,summary TEXT,content TEXT,link TEXT,pubdate TEXT,updated TEXT,author TEXT,thumb TEXT,has_been_read boolean,media_link TEXT,_data TEXT);");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (!assertionsDisabled && newVersion != 2) {
			throw new AssertionError();
		}
		if (oldVersion == 1 && newVersion == 2) {
			try {
				// An SQLException here, such as for a column that already exists, is ignored so
				// the upgrade still completes.
				db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
			}
			catch (SQLException e) {
			}
		}
		else {
			db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
			db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
			clearCacheDirectory();
			onCreate(db);
		}
	}

	static {
		assertionsDisabled = !RSSFeedProvider.class.desiredAssertionStatus();
	}
}
