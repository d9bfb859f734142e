/*
 * Tests the track info tasks directly: the ringtone task's stream status, the asset and URI tasks'
 * tags, and cancellation. Each task gets received::add as its callback. run executes the task,
 * then sleeps and idles the main looper until the task is FINISHED, because the work runs on a
 * worker thread and its result is posted to the main thread. received gathers what the callbacks
 * deliver, and each test reads it or clears it.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
    private final List<Object> received = new ArrayList<Object>();

    /** Runs the task as a screen does and lets its result reach the main thread. */
    @SafeVarargs
    private final <P> void run(TrackInfoAsyncTask<P, ?> task, boolean cancel, P... params) throws InterruptedException {
        // Cancelling right after execute can stop the task before it delivers, yet the loop below
        // still ends, because a cancelled task also reaches FINISHED.
        task.execute(params);
        if (cancel) {
            task.cancel(true);
        }
        // There is no time limit, so a task that never finishes hangs the test.
        while (task.getStatus() != AsyncTask.Status.FINISHED) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private StreamStatus status(String uri) throws InterruptedException {
        received.clear();
        run(new RingtoneLoadTask(received::add), false, uri);
        // Takes the first delivery; a task that delivered nothing throws here.
        return (StreamStatus) received.get(0);
    }

    @Test
    public void liveStreamStatusComesFromTheStationServer() throws Exception {
        // Port 0 picks a free port; the last argument is the listener limit, checked below as the
        // maximum of 5.
        StationServer server = StationServer.start(0, Paths.get(StationServer.DEFAULT_AUDIO), 5);
        String stream = "http://127.0.0.1:" + server.getPort() + "/Radio40341/live/";
        // Two connections from one address: two current listeners but one unique.
        try (InputStream first = new URL(stream).openStream(); InputStream second = new URL(stream).openStream()) {
            StreamStatus status = status(stream);
            assertEquals(2, status.getCurrentListeners());
            assertEquals(1, status.getUniqueListeners());
            assertEquals(5, status.getMaxListeners());
            assertEquals(1, status.getStatus());
            assertEquals(32, status.getBitrate());
            assertEquals("Placeholder Tone", status.getTitle());
        }
        finally {
            server.stop();
        }
    }

    @Test
    public void statusPageValuesInOrderElseEmpty() throws Exception {
        String url;
        try (TestServer server = new TestServer()) {
            // The task reads the 7.html page in the stream's folder, with values in order:
            // "3,1,7,32,2,128,..." gives current 3, status 1, peak 7, max 32, unique 2 and bitrate
            // 128, and the title keeps its own comma.
            server.serve("/a/7.html", "text/html", "<html><body>3,1,7,32,2,128,Song, with comma</body></html>")
                    .serve("/b/7.html", "text/html", "<html><body>Not found</body></html>");
            // /a/listen.pls and /a/ both lead to /a/7.html, so only the folder of the URL matters.
            StreamStatus status = status(server.url("/a/listen.pls"));
            assertEquals(3, status.getCurrentListeners());
            assertEquals(7, status.getPeakListeners());
            assertEquals(32, status.getMaxListeners());
            assertEquals(2, status.getUniqueListeners());
            assertEquals(128, status.getBitrate());
            assertEquals("Song, with comma", status.getTitle());
            // A page without the values gives the shared empty status, the very same instance.
            assertSame(StreamStatus.empty(), status(server.url("/b/")));
            url = server.url("/a/");
        }
        // Once the server is closed the request fails, which also gives the empty status.
        assertSame(StreamStatus.empty(), status(url));
    }

    @Test
    public void assetTagsArriveAndUnreadableFilesGiveNull() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Radio40341/placeholder.mp3");
        // Robolectric's retriever reads no file: it answers with the tags registered for the range.
        DataSource range = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(range, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Placeholder Artist");
        ShadowMediaMetadataRetriever.addMetadata(range, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder Album");
        ShadowMediaMetadataRetriever.addMetadata(range, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // The task gets the asset's descriptor and passes its tags to the callback as a TrackInfo.
        run(new AssetFileLoadTask(received::add), false, file);
        TrackInfo info = (TrackInfo) received.get(0);
        assertEquals("Placeholder Artist", info.getArtist());
        assertEquals("Placeholder Album", info.getAlbum());
        assertEquals("2024", info.getYear());

        String url = "http://127.0.0.1:9/missing.mp3";
        // With this exception registered, the retriever throws when the task sets this URL as its
        // source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException());
        received.clear();
        run(new UriLoadTask(received::add), false, url);
        // A source that fails to load still calls the callback, with null.
        assertNull(received.get(0));
    }

    @Test
    public void cancelledTaskCallsNoCallback() throws Exception {
        try (TestServer server = new TestServer()) {
            server.serve("/7.html", "text/html", "<body>1,1,1,32,1,128,Song</body>");
            // Cancelled right away, the task must not reach the callback even though the page is
            // served.
            run(new RingtoneLoadTask(received::add), true, server.url("/"));
            assertTrue(received.isEmpty());
        }
    }
}
