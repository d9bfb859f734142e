/*
 * Returns the adapter's shared placeholder drawable for every image source, without loading
 * anything.
 */
package com.mivorio.dev245803.app290823;

import android.graphics.drawable.Drawable;
import android.text.Html;

final class PlaceholderImageGetter implements Html.ImageGetter {
	@Override
	public final Drawable getDrawable(String source) {
		return RSSEntryCursorAdapter.placeholderDrawable;
	}
}
