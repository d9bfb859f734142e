/*
 * Decodes one entry's thumbnail off the UI thread by reading its content URI through the
 * ContentResolver. Back on the UI thread, it stores the bitmap in the adapter's shared cache and
 * shows it. The ImageView is held only weakly and is updated only while its tag is still this
 * task, so a recycled row bound to another entry keeps its own image.
 */
package com.mivorio.dev245803.app290823;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

final class ThumbnailLoadTask extends AsyncTask {
	final RSSEntryCursorAdapter adapter;
	private Uri uri;
	private final WeakReference imageViewRef;

	public ThumbnailLoadTask(RSSEntryCursorAdapter adapter, ImageView imageView) {
		this.adapter = adapter;
		imageViewRef = new WeakReference(imageView);
	}

	@Override
	protected final Object doInBackground(Object[] params) {
		return loadBitmap((Uri[]) params);
	}

	private Bitmap loadBitmap(Uri... params) {
		Bitmap bitmap = null;
		// Kept for onPostExecute, which uses it as the cache key.
		uri = params[0];
		try {
			ContentResolver cr = adapter.context.getContentResolver();
			InputStream is = cr.openInputStream(uri);
			BufferedInputStream bis = new BufferedInputStream(is, 4096);
			bitmap = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		}
		catch (Exception e) {
		}
		return bitmap;
	}

	@Override
	protected final void onPostExecute(Object bitmap) {
		Bitmap b = (Bitmap) bitmap;
		if (b != null) {
			RSSEntryCursorAdapter.bitmapCache.put(uri.toString(), new SoftReference(b));
		}
		if (imageViewRef == null) {
			return;
		}
		ImageView imageView = (ImageView) imageViewRef.get();
		if (imageView != null) {
			if (this == imageView.getTag()) {
				if (b != null) {
					imageView.setImageBitmap(b);
				}
				else {
					// A null result, from any exception or an undecodable stream, shows the
					// default feed image and caches nothing.
					imageView.setImageResource(R.drawable.rss_feed_default);
				}
				imageView.setTag(null);
			}
		}
		return;
	}
}
