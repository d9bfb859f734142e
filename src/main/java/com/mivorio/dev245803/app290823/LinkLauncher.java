/*
 * Starts an ACTION_VIEW intent for the URL from any context.
 */
package com.mivorio.dev245803.app290823;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens a link in the app that views it, normally the browser. */
final class LinkLauncher {
	private LinkLauncher() {
	}

	/** Throws ActivityNotFoundException when no app views the link. */
	static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity)) {
			// Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK;
			// otherwise the platform throws.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
