/*
 * Tests the RSS entry list adapter, the paged entry reader and feed date parsing under
 * Robolectric, with entries written through the EntriesContract provider. insert dates each entry
 * minutesAgo before now, so the relative-date labels can be checked exactly. The adapter test also
 * stores a thumbnail through the provider's output stream and waits for the row's image to load.
 * The pager tests open RSSClassicContentActivity on one entry of a channel and follow paging and
 * link taps.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FeedPagesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Inserts an entry dated minutesAgo, as RSS 2.0 gives it, and returns its _id. */
    private long insert(long channel, String title, String content, int minutesAgo) {
        // RSS dates use English day and month names, so the format is fixed to Locale.US and GMT
        // whatever the machine's settings are.
        SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        rfc822.setTimeZone(TimeZone.getTimeZone("GMT"));
        ContentValues values = new ContentValues();
        values.put("channel_id", channel);
        values.put("title", title);
        values.put("link", "http://a/" + title);
        values.put("description", content);
        values.put("summary", "About " + title);
        // Example: minutesAgo 120 gives a time two hours back, which the row shows as "2 hours
        // ago"; the long literal keeps the product in long arithmetic.
        values.put("pubdate", rfc822.format(new Date(System.currentTimeMillis() - minutesAgo * 60000L)));
        values.put("thumb", "");
        Uri uri = app.getContentResolver().insert(EntriesContract.CONTENT_URI, values);
        // The provider returns the new row's URI, whose last path segment is its _id.
        return Long.parseLong(uri.getLastPathSegment());
    }

    private static TextView text(View view, int id) {
        return (TextView) view.findViewById(id);
    }

    @Test
    public void adapterBindsRowsAndLoadsTheStoredThumbnail() throws Exception {
        long first = insert(1, "First", "", 5);
        // The title carries HTML tags, which the row shows stripped, as Second.
        insert(1, "<b>Second</b>", "", 120);
        ContentValues thumb = new ContentValues();
        thumb.put("thumb", "http://a/t.png");
        Uri firstUri = Uri.withAppendedPath(EntriesContract.CONTENT_URI, String.valueOf(first));
        app.getContentResolver().update(firstUri, thumb, null, null);
        // Writes the PNG bytes as the first entry's stored thumbnail; the second entry keeps an
        // empty thumb.
        try (OutputStream out = app.getContentResolver().openOutputStream(firstUri, "w")) {
            out.write(RssServiceTest.PNG);
        }
        // Sorting by _id makes row 0 First and row 1 Second.
        Cursor cursor = app.getContentResolver().query(EntriesContract.CONTENT_URI, null, null, null, "_id");
        RSSEntryCursorAdapter adapter = new RSSEntryCursorAdapter(app, cursor, null, R.layout.feed_entry_row, (byte) 0);

        View row = adapter.getView(0, null, new FrameLayout(app));
        View second = adapter.getView(1, null, new FrameLayout(app));
        ImageView image = (ImageView) row.findViewById(R.id.thumbnail);
        // The tag stays non-null while the load is pending; up to 500 polls of 10 ms with idles,
        // about five seconds, let the background load post its bitmap.
        for (int i = 0; i < 500 && image.getTag() != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("First|About First|5 minutes ago", text(row, R.id.entry_title).getText() + "|"
                + text(row, R.id.entry_description).getText() + "|" + text(row, R.id.entry_date).getText());
        assertEquals("Second|2 hours ago", text(second, R.id.entry_title).getText() + "|" + text(second, R.id.entry_date).getText());
        assertEquals(2, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth()); // the stored 2x2 image
        // An entry without a thumbnail shows the default feed drawable.
        assertEquals(R.drawable.rss_feed_default,
                shadowOf(((ImageView) second.findViewById(R.id.thumbnail)).getDrawable()).getCreatedFromResId());
    }

    private View currentPage(ViewPager pager) {
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.getView();
    }

    @Test
    public void pagerOpensOnTheNamedEntryAndPagesToTheNext() {
        // An entry of channel 2 is added, so the count of 3 below shows the pager pages only
        // through channel 1.
        insert(2, "Other channel", "<p>x</p>", 1);
        insert(1, "One", "<p>1</p>", 30);
        long two = insert(1, "Two", "<p>2</p>", 20);
        insert(1, "Three", "", 10);
        Intent intent = new Intent(app, RSSClassicContentActivity.class).putExtra("CHANNEL_ID", 1L).putExtra("ENTRY_ID", two);
        ViewPager pager = (ViewPager) Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get()
                .findViewById(R.id.feed_content_pager);

        View page = currentPage(pager);
        assertEquals("Two|20 minutes ago", text(page, R.id.feed_content_title).getText() + "|"
                + text(page, R.id.feed_content_date).getText());
        // Index 2 is Three, which has no content; its page loads the summary with the link as the
        // base URL.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        page = currentPage(pager);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) page.findViewById(R.id.feed_content_web)).getLastLoadDataWithBaseURL();
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("Three|http://a/Three|About Three", text(page, R.id.feed_content_title).getText() + "|"
                + loaded.baseUrl + "|" + loaded.data);
    }

    @Test
    public void tappedLinksGoToTheBrowserDialerOrViewer() {
        long id = insert(1, "Links", "<a href=\"http://b/\">b</a>", 1);
        Intent intent = new Intent(app, RSSClassicContentActivity.class).putExtra("CHANNEL_ID", 1L).putExtra("ENTRY_ID", id);
        RSSClassicContentActivity activity = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().get();
        WebView web = (WebView) currentPage((ViewPager) activity.findViewById(R.id.feed_content_pager)).findViewById(R.id.feed_content_web);
        ShadowWebView shadow = shadowOf(web);

        // A plain navigation with no tapped anchor loads inside the WebView and opens no activity.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://c/frame");
        assertEquals("http://c/frame", shadow.getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Once the hit test reports an anchor, each tapped URL is consumed and handed to an
        // activity: tel: opens the dialer, and every other scheme gets a view intent.
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "x"));
        for (String url : new String[] {"http://b/", "tel:123", "mailto:a@b", "geo:1,2", "market://details?id=x"}) {
            assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, url));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(url, (url.startsWith("tel:") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW) + " " + url,
                    started.getAction() + " " + started.getDataString());
        }
    }

    @Test
    public void parsesFeedDateFormatsAndRejectsOthers() {
        long expected = 1672653600000L; // 2023-01-02T10:00:00Z
        for (String date : new String[] {"Mon, 02 Jan 2023 10:00:00 GMT", "2 Jan 2023 11:00:00 +0100", "Mon, 02 Jan 2023 05:00:00 EST",
                "2023-01-02T10:00:00Z", "2023-01-02T12:00:00.250+02:00"}) {
            // Every string is the same instant in another zone or format; cutting off the
            // milliseconds lets the .250 fraction still match.
            assertEquals(date, expected, DateUtils.parseDate(date).getTime() / 1000 * 1000);
        }
        // A bare date also parses; getYear counts from 1900.
        assertEquals(2023 - 1900, DateUtils.parseDate("2023-01-02").getYear());
        // Text that fits no known format gives null instead of throwing.
        assertNull(DateUtils.parseDate("yesterday"));
    }
}
