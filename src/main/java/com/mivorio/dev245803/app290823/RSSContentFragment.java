/*
 * Builds one entry page from the arguments packed by newInstance. The title is rendered as HTML
 * and the date as plain text. The content loads into an ExtendedWebView whose client gets this
 * fragment, and showProgress and hideProgress toggle the progress view.
 */
package com.mivorio.dev245803.app290823;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** One entry page: title, date, and the content in a web view that RSSContentWebViewClient drives. */
public class RSSContentFragment extends Fragment {
	boolean isLoading;
	private View progress;

	public static Fragment newInstance(String title, String link, String content, String formattedDate, int displayOptions) {
		// The values go into the arguments Bundle, which the framework keeps when it recreates the
		// fragment, so the page can be rebuilt from them.
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("link", link);
		args.putString("content", content);
		args.putString("date", formattedDate);
		args.putInt("displayOptions", displayOptions);
		RSSContentFragment fragment = new RSSContentFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		View view = inflater.inflate(R.layout.feed_content_page, container, false);
		String title = args.getString("title");
		((TextView) view.findViewById(R.id.feed_content_title)).setText(Html.fromHtml(title == null ? "" : title));
		((TextView) view.findViewById(R.id.feed_content_date)).setText(args.getString("date"));
		progress = view.findViewById(R.id.feed_content_progress);
		ExtendedWebView web = (ExtendedWebView) view.findViewById(R.id.feed_content_web);
		web.setWebViewClient(new RSSContentWebViewClient(this, (byte) 0));
		String content = args.getString("content");
		// The entry's link serves as the base URL, so relative links and images in the content
		// resolve against it; null content loads an empty page.
		web.loadDataWithBaseURL(args.getString("link"), content == null ? "" : content, "text/html", "utf-8", null);
		return view;
	}

	/**
	 * Does nothing until onCreateView has found the progress view.
	 */
	void showProgress() {
		if (progress != null) progress.setVisibility(View.VISIBLE);
	}

	void hideProgress() {
		if (progress != null) progress.setVisibility(View.GONE);
	}
}
