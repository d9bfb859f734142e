/*
 * Turns feed date strings into Dates by normalising ISO 8601 forms and trying a fixed pattern
 * list. It also turns a date's age into a localised relative phrase or an absolute date.
 */
package com.mivorio.dev245803.app290823;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Feed dates: parsing RFC 822 and ISO 8601 strings, and showing an entry's age. */
final class DateUtils {
	private static final String[] PATTERNS = {
		"EEE, d MMM yyyy HH:mm:ss z", "d MMM yyyy HH:mm:ss z", "EEE, d MMM yyyy HH:mm z", "d MMM yyyy HH:mm z",
		"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd",
	};

	private DateUtils() {
	}

	/** The date, or null when the string fits none of the feed formats. */
	static Date parseDate(String text) {
		// ISO 8601 zones become +hhmm and fractions of a second go, so SimpleDateFormat reads them.
		String s = text.trim().replaceFirst("(T\\d\\d:\\d\\d(:\\d\\d)?)\\.\\d+", "$1")
				.replaceFirst("(T[\\d:]+)Z$", "$1+0000").replaceFirst("(T[\\d:]+[+-]\\d\\d):(\\d\\d)$", "$1$2");
		// By now a time such as "T10:20:30.500+02:00" reads "T10:20:30+0200" and a final "Z" reads
		// "+0000"; patterns are tried in order and the first full match wins.
		for (String pattern : PATTERNS) {
			// A new formatter is made per pattern, as SimpleDateFormat is not thread-safe;
			// Locale.US reads English day and month names on any device.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(s, position);
			// Requiring the whole string to be consumed stops a shorter pattern, such as the bare
			// date, from accepting a longer string.
			if (date != null && position.getIndex() == s.length()) {
				return date;
			}
		}
		return null;
	}

	/** The age as RSSEntryCursorAdapter shows it: relative under three days, else date and time. */
	static String formatRelativeDate(Context context, Date date, Date now) {
		long age = now.getTime() - date.getTime();
		String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
		// A future date fails every age >= 0 test and gets the absolute format; 5400000 ms (90
		// minutes) skips the minute branch and reads as one hour.
		if (age >= 0L && age < 60000L) {
			return context.getResources().getQuantityString(R.plurals.seconds_ago, (int) (age / 1000L), age / 1000L);
		} else if (age >= 0L && age < 3600000L) {
			return context.getResources().getQuantityString(R.plurals.minutes_ago, (int) (age / 60000L), age / 60000L);
		} else if (age >= 0L && age < 86400000L) {
			return context.getResources().getQuantityString(R.plurals.hours_ago, (int) (age / 3600000L), age / 3600000L);
		} else if (age >= 0L && age < 259200000L) {
			return context.getResources().getQuantityString(R.plurals.days_ago, (int) (age / 86400000L), age / 86400000L)
					+ " - " + time;
		}
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) + " - " + time;
	}
}
