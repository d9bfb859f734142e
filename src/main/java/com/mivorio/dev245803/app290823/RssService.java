/*
 * Downloads a feed over HTTP and streams it through a rule-based XmlParser into a FeedEntry
 * handler built from the content resolver and the channel id. For ordinary feeds it sniffs the
 * first 1024 bytes for RDF, RSS or Atom markers and picks rule sets to match. Flickr requests skip
 * the sniffing and always use RSS rules with media enabled. A FEED_STARTING broadcast precedes
 * each request, and FEED_PROCESSED follows once the static activeRequests counter is back to zero.
 * Errors reach the main thread as ErrorNotifier runnables posted to a Handler, and the static
 * currentParser lets onDestroy stop a parse that is still running.
 */
package com.mivorio.dev245803.app290823;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.feed.parser.XmlParseException;
import com.feed.parser.XmlParser;
import com.xmlparser.rules.core.Rule;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.lang.ref.WeakReference;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Provides background processing for reading feed data from a remote server
 * and inserting it into the local database.
 */
public class RssService extends IntentService {

    /**
     * Static, so onDestroy can reach the parser started by onHandleIntent on the worker thread.
     */
    private static XmlParser currentParser = null;
    /**
     * Static counter raised before each request and lowered after it. FEED_PROCESSED is sent only
     * when it returns to zero.
     */
    private static int activeRequests = 0;

    private long channelId = -1;
    private String url = "";
    private WeakReference handler = null;
    private Handler mainHandler = null;

    private FeedEntry feedHandler = null;

    private RSSEntryFieldExtractor parserSelector = new RSSEntryFieldExtractor();

    /**
     * A constructor is required, and must call the super
     * {@link android.app.IntentService#IntentService(String)}
     * constructor with a name for the worker thread.
     */
    public RssService() {
        super("RssService");
    }

    /**
     * Posts the error to the main-thread Handler, which mainHandler keeps reachable.
     */
    private void postError(String error) {
        if (null != handler) {
            Handler h = (Handler) handler.get();
            if (null != h) {
                h.post(new ErrorNotifier(this, error));
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A Handler built in onCreate is bound to the main thread's looper, so the ErrorNotifier
        // runnables posted from the worker thread run there.
        handler = new WeakReference(mainHandler = new Handler());
    }

    @Override
    public void onDestroy() {
        if (null != currentParser) {
            /* Used to force the stop of the parser */
            currentParser.stop();
            currentParser = null;
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. This is where the actual work
     * happens.
     * <br />
     * Retrieves the feed at the given URL and hands its entries to the feed handler
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // Reset so a request without a URL extra does not reuse the previous request's address.
        url = "";

        if (null != extras) {
            channelId = extras.getLong("CHANNEL_ID");
            url = extras.getString("URL");
            boolean mediaSupport = extras.getBoolean("MEDIA_SUPPORT");
            boolean isFlickr = extras.getBoolean("FLICKR_ACTIVITY", false);
            boolean isYouTube = extras.getBoolean("YOU_TUBE_FEED", false); /* A you tube feed */

            // Turning media support off here affects only the rule selection below. FeedEntry
            // still gets true through mediaSupport || isYouTube.
            if (isYouTube)
            {
                mediaSupport = false;
            }

            Intent feedBroadcastIntent = new Intent();

            feedBroadcastIntent.setAction("com.mivorio.dev245803.app290823.intent.action.FEED_STARTING");
            feedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);


            feedBroadcastIntent.putExtra("URL", url);
            feedBroadcastIntent.putExtra("STARTING", true);

            sendBroadcast(feedBroadcastIntent);

            ++activeRequests;
            if (!isFlickr) {
                feedHandler = new FeedEntry(getContentResolver(), channelId, mediaSupport || isYouTube);
                System.setProperty("httpclient.useragent", "Mozilla/5.0 (com.mivorio.dev245803.app290823)");

                HttpClient httpClient = new DefaultHttpClient();
                HttpParams baseParams = httpClient.getParams();
                try
                {
                    HttpGet get = new HttpGet(this.url);
                    // The socket read timeout is 10000 ms, which is 10 seconds. Redirects are
                    // turned off, so the first response received is the one that gets parsed.
                    baseParams.setParameter(HttpConnectionParams.SO_TIMEOUT, new Integer(10000));

	                baseParams.setParameter(HttpProtocolParams.USER_AGENT, "Mozilla/5.0 (com.mivorio.dev245803.app290823)");
	                HttpClientParams.setRedirecting(baseParams, false);

	                HttpResponse response = httpClient.execute(get);

	                InputStream instream = response.getEntity().getContent();

	                Header contentEncoding = response.getFirstHeader("Content-Encoding");
	                // The body is unwrapped only when the server declares gzip encoding.
	                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
	                    instream = new GZIPInputStream(instream);
	                }

	                EncodingDetectingStream edStream = null;
	                PushbackInputStream pch = null;
	                try {
	                    edStream = new EncodingDetectingStream(instream);
	                    // The pushback capacity matches the sniff buffer, so every byte read for
	                    // detection can be pushed back.
	                    pch = new PushbackInputStream(edStream, 1024);

	                    byte buffer[] = new byte[1024];
	                    int amountRead = pch.read(buffer);
	                    // The whole 1024-byte array is decoded. Bytes past amountRead keep their
	                    // initial zero value and hold no markers.
	                    String bufString = new String(buffer);

	                    boolean bRDF = bufString.contains("<rdf:RDF");
	                    boolean bAtom = bufString.contains("<feed");
	                    boolean bRss = bufString.contains("<rss");
	                    // read returns -1 at end of stream, and in that case there is nothing to
	                    // push back.
	                    if (amountRead > 0) {
	                        pch.unread(buffer, 0, amountRead);
	                    }

	                    /* Default to RSS and Atom if no feed support can be detected */
	                    if (!bRDF && !bAtom && !bRss) bRss = bAtom = true;

	                    /* Set up custom parser */
	                    ArrayList parserList = new ArrayList();
	                    // The three tests are independent, so a document holding both "<rdf:RDF"
	                    // and "<rss" gets both rule sets. One with only "<rss" gets just the RSS
	                    // rules. The rules go into the array in RDF, RSS, Atom order.
	                    if (bRDF) {
	                        parserSelector.addRules(parserList, new RdfFeedParser(), mediaSupport, isYouTube, true);
	                        parserSelector.addRules(parserList, new RdfItemParser(), mediaSupport, isYouTube, true);
	                    }
	                    if (bRss) {
	                        parserSelector.addRules(parserList, new RssEntryRules(mediaSupport), mediaSupport, isYouTube, true);
	                    }
	                    if (bAtom) {
	                        parserSelector.addRules(parserList, new FeedRules(), mediaSupport, isYouTube, true);
	                    }

	                    Rule[] rules = (Rule[]) parserList.toArray(new Rule[parserList.size()]);
	                    XmlParser parser = new XmlParser(rules);


	                    // Published before parsing so onDestroy can call stop on it mid-parse.
	                    currentParser = parser;

	                    // Reads from the pushback stream, so the parser sees the sniffed bytes
	                    // again from the start.
	                    parser.parse(pch, feedHandler);
	                } catch (XmlParseException ex) {
	                    postError("Error parsing XML");
	                } catch (Exception ex) {
	                    postError(ex.getMessage());
	                } finally {
	                    // Runs however the parse ends, so both the pushback stream and the
	                    // response stream are closed.
	                    if (null != pch) pch.close();
	                    instream.close();
	                }
                } catch (UnknownHostException ex) {
                	/* Note that we have to catch this before IOException as we're actually catching a sub-class of this exception! */

                    postError("Unable to resolve host, your data connection appears to be unavailable.");
                } catch (IOException ex) {
                    postError(ex.getMessage());
                } catch (IllegalArgumentException ex) {
                    postError(ex.getMessage());
                } catch (IllegalStateException ex) {
                    postError("Invalid URL unable to process data.");
                } finally {
                    // Releases the client's connections on every path, including the error paths
                    // above.
                    httpClient.getConnectionManager().shutdown();
                }
            } else {
                // The Flickr path always enables media for both the handler and the rules. It
                // skips format sniffing and the encoding-detecting wrapper, and it sends no
                // USER_AGENT parameter.
                feedHandler = new FeedEntry(getContentResolver(), channelId, true);
                System.setProperty("httpclient.useragent", "com.mivorio.dev245803.app290823");
                HttpClient httpClient = new DefaultHttpClient();
                HttpParams baseParams = httpClient.getParams();
                try {
                    HttpGet get = new HttpGet(url);
                    baseParams.setParameter(HttpConnectionParams.SO_TIMEOUT, new Integer(10000));
                    HttpClientParams.setRedirecting(baseParams, false);

                    HttpResponse response = httpClient.execute(get);

                    InputStream instream = response.getEntity().getContent();

                    Header contentEncoding = response.getFirstHeader("Content-Encoding");
                    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                        instream = new GZIPInputStream(instream);
                    }

                    PushbackInputStream pch = null;
                    try {
                        pch = new PushbackInputStream(instream, 1024);

                        ArrayList parserList = new ArrayList();
                        parserSelector.addRules(parserList, new RssEntryRules(true), true, false, false);

                        Rule[] rules = (Rule[]) parserList.toArray(new Rule[parserList.size()]);
                        XmlParser parser = new XmlParser(rules);


                        currentParser = parser;
                        parser.parse(pch, feedHandler);
                    } catch (XmlParseException ex) {
                        postError("Error parsing XML");
                    } catch (Exception ex) {
                        postError(ex.getMessage());
                    } finally {
                        if (null != pch) pch.close();
                        instream.close();
                    }
                } catch (UnknownHostException ex) {
                	/* Note that we have to catch this before IOException as we're actually catching a sub-class of this exception! */

                    postError("Unable to resolve host, your data connection appears to be unavailable.");
                } catch (IOException ex) {
                    postError(ex.getMessage());
                } catch (IllegalArgumentException ex) {
                    postError(ex.getMessage());
                } catch (IllegalStateException ex) {
                    postError("Invalid URL unable to process data.");
                } finally {
                    httpClient.getConnectionManager().shutdown();
                }
            }

            // Only the request that brings the counter back to zero announces completion, with the
            // URL of that last request.
            if (0 == --activeRequests) {
                /* Fire off an intent to broadcast the result */
                feedBroadcastIntent = new Intent();

                feedBroadcastIntent.setAction("com.mivorio.dev245803.app290823.intent.action.FEED_PROCESSED");
                feedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);


                feedBroadcastIntent.putExtra("URL", url);
                feedBroadcastIntent.putExtra("STARTING", false);

                sendBroadcast(feedBroadcastIntent);
            }
            // Cleared so a later onDestroy does not try to stop a parser that has already
            // finished.
            if (null != currentParser) {
                currentParser = null;
            }
        }
    }
}
