package com.mivorio.dev245803.app290823;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class RSSContentWebViewClient extends WebViewClient {
	final RSSContentFragment fragment;

	private RSSContentWebViewClient(RSSContentFragment fragment) {
		super();
		this.fragment = fragment;
	}

	/**
	 * Package-visible way in, which delegates to the private constructor; the byte argument is not
	 * used.
	 */
	RSSContentWebViewClient(RSSContentFragment fragment, byte ignoreThis) {
		this(fragment);
	}

	@Override
	public final void onPageFinished(WebView view, String url) {
		fragment.isLoading = false;
		fragment.hideProgress();
	}

	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		fragment.isLoading = true;
		fragment.showProgress();
	}

	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("tel:")) {
			try {
				Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
				fragment.startActivity(dialIntent);
			}
			catch (Exception ex) {
				view.loadUrl(url);
			}
		}
		else if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("market://")) {
			try {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				fragment.startActivity(viewIntent);
			}
			catch (Exception ex) {
				view.loadUrl(url);
			}
		}
		else {
			// links the user tapped leave the web view, other loads stay inside it
			WebView.HitTestResult hitTest = view.getHitTestResult();

			// A null hit test result or UNKNOWN_TYPE means the load did not come from an element
			// the user touched, so the URL stays in the view.
			boolean userClick = hitTest != null && hitTest.getType() != WebView.HitTestResult.UNKNOWN_TYPE;
			if (userClick) {
				try {
					// Asset URLs stay in the view. Other URLs go to LinkLauncher.openUrl, and if
					// no activity can take them they load here instead.
					if (!URLUtil.isAssetUrl(url)) {
						try {
							LinkLauncher.openUrl(view.getContext(), url);
						}
						catch (ActivityNotFoundException ex) {
							view.loadUrl(url);
						}
					}
					else {
						view.loadUrl(url);
					}
				}
				catch (Exception e) {
					view.loadUrl(url);
				}
			}
			else {
				view.loadUrl(url);
			}
		}
		return true;
	}
}
