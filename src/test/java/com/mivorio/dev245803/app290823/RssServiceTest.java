/*
 * Runs RssService against a local TestServer and reads what it stored back through the entries
 * provider. A receiver registered in setUp records each FEED_STARTING and FEED_PROCESSED broadcast
 * as the last segment of the action plus its STARTING flag. start serves a body and starts the
 * service on it, and awaitProcessed polls the main looper until processing ends. Other tests cover
 * the error toasts, the trimming of old entries when the database opens, and stopping mid-parse,
 * and one test drives XmlParser's rule matching directly.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.feed.parser.XmlParser;
import com.xmlparser.rules.core.Rule;
import com.xmlparser.rules.core.RuleType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RssServiceTest {
    /**
     * One RSS item: the first %s is the title, %1$s reuses it in the link and the escaped HTML
     * description, and the second %s appends extra markup such as an enclosure.
     */
    private static final String ITEM = "<item><title>%s</title><link>http://a/%1$s</link>"
            + "<description>&lt;p&gt;Body &lt;b&gt;%1$s&lt;/b&gt;&lt;/p&gt;</description>"
            + "<pubDate>Mon, 02 Jan 2023 10:00:00 GMT</pubDate>%s</item>";
    /**
     * A small image served at /thumb.png, so that a downloaded thumbnail has content.
     */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEUlEQVR4nGP4z8AARAxg8j8AG/ID/fPnS7EAAAAASUVORK5CYII=");

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app290823.intent.action.FEED_STARTING");
        filter.addAction("com.mivorio.dev245803.app290823.intent.action.FEED_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores entries such as "FEED_PROCESSED false": the text after the last dot, then
                // the STARTING extra, which defaults to false.
                broadcasts.add(intent.getAction().replaceAll(".*\\.", "") + " " + intent.getBooleanExtra("STARTING", false));
            }
        }, filter);
        // The image is served first; each test adds its feeds on their own paths.
        server = new TestServer().serve("/thumb.png", "image/png", PNG);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static String rss(String items) {
        return "<?xml version=\"1.0\"?>\n<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">"
                + "<channel><title>C</title>" + items + "</channel></rss>";
    }

    private ServiceController<RssService> start(String body, boolean media) {
        // The path comes from the body's hashCode, so each distinct body gets its own path on the
        // same server.
        String url = server.serve("/feed" + body.hashCode(), "text/xml", body).url("/feed" + body.hashCode());
        Intent intent = new Intent(app, RssService.class).putExtra("URL", url).putExtra("CHANNEL_ID", 7L)
                .putExtra("MEDIA_SUPPORT", media);
        // startCommand with flags 0 and start id 1 delivers the intent, and processing continues
        // on a worker thread, so callers must wait with awaitProcessed.
        return Robolectric.buildService(RssService.class, intent).create().startCommand(0, 1);
    }

    private void awaitProcessed() throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s, idling the main looper each time so the
        // broadcasts reach the receiver.
        for (int i = 0; i < 1000 && !broadcasts.contains("FEED_PROCESSED false"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Expects exactly one start broadcast followed by one end broadcast; this also fails if
        // the wait ran out.
        assertEquals("[FEED_STARTING true, FEED_PROCESSED false]", broadcasts.toString());
    }

    /** One line per entry row, in insertion order. */
    private List<String> rows(String columns) {
        List<String> rows = new ArrayList<>();
        // columns is a comma-separated projection, and sorting by _id gives insertion order.
        try (Cursor c = app.getContentResolver().query(EntriesContract.CONTENT_URI,
                columns.split(","), null, null, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) row.append(i > 0 ? "|" : "").append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    public void rssFeedStoresEachItemWithItsThumbnail() throws Exception {
        // Item one has an image enclosure pointing at the served PNG; item two has no description,
        // only a content:encoded CDATA block. Media support is on.
        start(rss(String.format(ITEM, "one", "<enclosure type=\"image/png\" url=\"" + server.url("/thumb.png") + "\"/>")
                + "<item><title>two</title><link>http://a/two</link><content:encoded><![CDATA[<p>Two &amp; more</p>]]>"
                + "</content:encoded></item>"), true);
        awaitProcessed();

        // Description HTML is reduced to text with entities decoded, and the enclosure address is
        // kept as thumb. The pubdate and thumb missing from item two come back empty.
        assertEquals(List.of(
                "7|one|http://a/one|Body one|Mon, 02 Jan 2023 10:00:00 GMT|" + server.url("/thumb.png"),
                "7|two|http://a/two|Two & more||"),
                rows("channel_id,title,link,summary,pubdate,thumb"));
        // With media support on, the thumbnail is downloaded, and the first row's _data names a
        // non-empty file.
        assertTrue(new File(rows("_data").get(0)).length() > 0);
        // Row 1 can also be opened as a stream through the provider's content URI.
        try (InputStream in = app.getContentResolver().openInputStream(Uri.withAppendedPath(EntriesContract.CONTENT_URI, "1"))) {
            assertTrue(in.read() >= 0);
        }
    }

    @Test
    public void atomAndRdfFeedsStoreTheirEntries() throws Exception {
        // Atom: links resolve against xml:base, with an entry's own base overriding the feed's.
        // The enclosure link is not taken as the entry link, HTML content becomes text, and
        // published or updated gives the date.
        start("<feed xmlns=\"http://www.w3.org/2005/Atom\" xml:base=\"http://b/\">"
                + "<entry><title>A1</title><link href=\"p/1\"/><link rel=\"enclosure\" type=\"audio/mpeg\" href=\"x.mp3\"/>"
                + "<summary>S1</summary><published>2023-01-02T10:00:00Z</published></entry>"
                + "<entry xml:base=\"http://other/\"><title>A2</title><link rel=\"alternate\" type=\"text/html\" href=\"q\"/>"
                + "<content type=\"html\">&lt;i&gt;C2&lt;/i&gt;</content><updated>2023-01-03T10:00:00Z</updated></entry></feed>", false);
        awaitProcessed();
        // Cleared so the second awaitProcessed sees only this run's two broadcasts.
        broadcasts.clear();
        // RSS 1.0 in RDF form: items sit beside the channel rather than inside it, and dc:date
        // gives the date.
        start("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel rdf:about=\"http://c/\"><title>C</title></channel>"
                + "<item rdf:about=\"http://c/1\"><title>R1</title><link>http://c/1</link><description>D1</description>"
                + "<dc:date>2023-01-04T10:00:00Z</dc:date></item></rdf:RDF>", false);
        awaitProcessed();

        // Both runs write to one store, so the rows follow the order of the runs.
        assertEquals(List.of(
                "A1|http://b/p/1|S1|2023-01-02T10:00:00Z",
                "A2|http://other/q|C2|2023-01-03T10:00:00Z",
                "R1|http://c/1|D1|2023-01-04T10:00:00Z"),
                rows("title,link,summary,pubdate"));
    }

    @Test
    public void malformedXmlOrCutBodyShowsErrorAndStoresNothingFurther() throws Exception {
        // The middle item's unclosed title breaks the XML. The item stored before the error stays,
        // and nothing after it is stored.
        start(rss(String.format(ITEM, "good", "") + "<item><title>bad</item>" + String.format(ITEM, "after", "")), false);
        awaitProcessed();

        // The parse failure is reported to the user as a toast.
        assertEquals("Error parsing XML", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("good"), rows("title"));

        // A compressed body that ends after its header fails while the feed type is sniffed.
        byte[] header = { 0x1f, (byte) 0x8b, 8, 0, 0, 0, 0, 0, 0, (byte) 0xff };
        // The handler declares gzip and sends only the ten header bytes above, so decompression
        // runs out of input.
        server.handle("/cut", exchange -> {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, header.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(header);
            }
        });
        broadcasts.clear();
        Robolectric.buildService(RssService.class, new Intent(app, RssService.class).putExtra("URL", server.url("/cut"))
                .putExtra("CHANNEL_ID", 7L)).create().startCommand(0, 1);
        awaitProcessed();
        // The decompressor's end-of-input message becomes the toast, and processing still ends
        // with FEED_PROCESSED.
        assertEquals("Unexpected end of ZLIB input stream", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingTheStoreCutsAChannelOverTwoHundredEntriesToItsNewestHundred() {
        // The entries have no cached file: their _data is null.
        try (RSSFeedDatabaseHelper helper = new RSSFeedDatabaseHelper(app)) {
            SQLiteDatabase db = helper.getWritableDatabase();
            db.execSQL("INSERT INTO rssfeed_channel (_id, title) VALUES (7, 'C')");
            // 201 entries, one over the 200 limit; the zero-padded three-digit counter makes the
            // pubdate strings sort in insertion order.
            for (int i = 0; i < 201; i++) {
                db.execSQL("INSERT INTO rssfeed_entry (channel_id, title, pubdate) VALUES (7, ?, ?)",
                        new Object[] { "e" + i, String.format("2023-01-01T10:%03d", i) });
            }
        }
        // Opening the helper again runs the trim, which keeps the 100 newest entries by pubdate.
        new RSSFeedDatabaseHelper(app).close();

        List<String> titles = rows("title");
        assertEquals(100, titles.size());
        // Entries e0 to e100 are dropped, so the oldest one kept is e101 (201 - 100 = 101).
        assertEquals("e101", titles.get(0));
    }

    @Test
    public void stoppingTheServiceMidParseStopsTheParser() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        // A list so that the observer, registered before the controller exists, can reach it
        // later.
        List<ServiceController<RssService>> controller = new ArrayList<>();
        // At the first stored row the worker waits while the main thread destroys the service.
        resolver.registerContentObserver(EntriesContract.CONTENT_URI, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                // With no handler, the observer runs on the thread that notified it, so the worker
                // blocks here. The posted destroy runs when awaitProcessed next idles the main
                // looper.
                CountDownLatch destroyed = new CountDownLatch(1);
                new Handler(Looper.getMainLooper()).post(() -> {
                    controller.get(0).destroy();
                    destroyed.countDown();
                });
                try {
                    destroyed.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        controller.add(start(rss(String.format(ITEM, "1", "") + String.format(ITEM, "2", "") + String.format(ITEM, "3", "")), false));
        awaitProcessed();

        // Only the first item is stored, because the parser stopped once the service was
        // destroyed.
        assertEquals(List.of("1"), rows("title"));
    }

    @Test
    public void parserMatchesNamespacedPathsAndReportsMissingAttributesAsNull() throws Exception {
        List<String> events = new ArrayList<>();
        // A path of element names from the root, where a bracketed URI sets the namespace: a group
        // element under r, but only in namespace urn:m.
        String item = "/r/[urn:m]group";
        Rule[] rules = {
            new Rule(RuleType.ATTRIBUTE, item, "url", "[urn:y]format", "missing") {
                @Override
                public void handleParsedAttribute(int index, String value, Object user) {
                    events.add(index + "=" + value);
                }
            },
            new Rule(RuleType.TAG, item) {
                @Override
                public void handleParsedTag(boolean isStart, Object user) {
                    events.add("tag " + isStart);
                }
            },
            new Rule(RuleType.CHARACTER, item) {
                @Override
                public void handleParsedText(String text, Object user) {
                    events.add("text " + text);
                }
            },
        };
        // The unprefixed group has no namespace, so no rule fires for it; only the a:group element
        // matches.
        new XmlParser(rules).parse(new ByteArrayInputStream(("<r xmlns:a=\"urn:m\" xmlns:b=\"urn:y\"><group>no</group>"
                + "<a:group url=\"u\" b:format=\"5\">x<a:t>y<![CDATA[<z>]]></a:t></a:group></r>").getBytes()), null);

        // Events come in this order: the tag start, then the attributes by index with null for the
        // missing one, then all text inside as one string, including the nested a:t and the CDATA,
        // then the tag end.
        assertEquals(List.of("tag true", "0=u", "1=5", "2=null", "text xy<z>", "tag false"), events);
    }
}
