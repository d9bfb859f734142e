/*
 * Tests the audio cache service end to end under Robolectric against a local TestServer that
 * serves an MP3 body and an HTML page. Each test drives the service through onStartCommand or its
 * public methods, runs the worker services it started by hand, and then checks the cache map and
 * the broadcasts. The tests cover download, cache hits, bypass, delete, a refused content type,
 * saving and reloading maps, the Parcel round trip, cancelling a running download, and the
 * downloader's file naming.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action and extra name the service uses; the tests build those strings from
     * it.
     */
    private static final String P = "com.mivorio.dev245803.app290823.";
    private final byte[] audio = new byte[100000];
    private TestServer server;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Both paths are registered before the service is created; /page answers with an HTML type
        // so the error test can watch it being refused.
        server = new TestServer().serve("/a.mp3", "audio/mpeg", audio).serve("/page", "text/html; charset=utf-8", "<html/>");
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Runs the next service the code started, as its worker would, and delivers its broadcasts. */
    @SuppressWarnings("unchecked")
    private Intent runStarted() throws Exception {
        // Takes the oldest queued started-service intent; it is null when nothing was started, and
        // getComponent then throws, so call this only after a start.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        // The class comes from the intent's component, so the helper runs whichever IntentService
        // was started; handleIntent runs its work synchronously on the test thread.
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        // The broadcasts and posts the worker made wait on the paused main looper; idling runs
        // them before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private void start(String action, String uri) {
        // onStartCommand is called directly with start id 1, as the system would deliver an action
        // intent that carries the FROM_URI extra.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri), 0, 1);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    private int count(String action) {
        int n = 0;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) if (action.equals(sent.getAction())) n++;
        return n;
    }

    @Test
    public void downloadsOnceAnswersFromCacheRefetchesOnBypassAndDeletes() throws Exception {
        String url = server.url("/a.mp3");
        start("DOWNLOAD", url);
        runStarted();
        File file = new File(service.getFilePath(url));
        assertEquals(service.getCachePath(), file.getParent());
        assertTrue(service.isCached(url));
        assertEquals(CacheState.DOWNLOADED, service.getStatus(url));
        assertEquals(audio.length, Files.readAllBytes(file.toPath()).length);
        assertEquals(P + "AudioCache.broadcast.DOWNLOADED", lastBroadcast().getAction());

        // A second DOWNLOAD for a cached URL is answered at once with ALREADY_IN_CACHE and starts
        // no worker, so the started-service queue stays empty.
        start("DOWNLOAD", url);
        assertEquals(P + "AudioCache.broadcast.ALREADY_IN_CACHE", lastBroadcast().getAction());
        assertEquals(null, shadowOf(app).getNextStartedService());

        // bypassCache reaches FileDownloader as OVERWRITE, so the file is fetched again
        service.download(url, true, false);
        runStarted();
        // Two DOWNLOADING broadcasts show that the bypassed request really fetched the file again
        // instead of answering from the cache.
        assertEquals(2, count(FileDownloader.BROADCAST_DOWNLOADING));

        // Runs AsyncTask work inline, so the delete finishes within the idle below rather than on
        // a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start("DELETE", url);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(P + "AudioCache.broadcast.DELETED", lastBroadcast().getAction());
    }

    @Test
    public void htmlAnswerEndsInErrorWithItsMessage() throws Exception {
        String url = server.url("/page");
        start("DOWNLOAD", url);
        runStarted();
        assertEquals(CacheState.ERROR, service.getStatus(url));
        assertFalse(service.isCached(url));
        Intent error = lastBroadcast();
        assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        // The message is compared verbatim, so changing the downloader's wording breaks this test.
        assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(new File(service.getFilePath(url)).exists());
    }

    @Test
    public void switchToSavesTheMapAndLoadsItBack() throws Exception {
        String url = server.url("/a.mp3");
        // Each switch runs its workers in order, a save of the current map and then a load of the
        // new one, so runStarted is called once per expected worker; the first switch has only a
        // load.
        service.switchTo("one.dat");
        runStarted();                               // loads the missing one.dat as empty
        service.setPath(url, "/x/a.mp3");
        service.setCached(url, true);
        service.setStatus(url, CacheState.PAUSED);
        service.switchTo("two.dat");
        runStarted();                               // saves one.dat
        runStarted();                               // loads two.dat
        assertFalse(service.hasItem(url));
        assertEquals(CacheItem.empty().getState(), service.getItem(url).getState());
        service.switchTo("one.dat");
        runStarted();
        runStarted();
        assertTrue(service.isCached(url));
        assertEquals("/x/a.mp3", service.getFilePath(url));
        assertEquals(CacheState.PAUSED, service.getStatus(url));

        // the loaded map has a listener again, and the map crosses a Parcel whole
        service.setStatus(url, CacheState.STOPPED);
        assertEquals("STOPPED", lastBroadcast().getStringExtra(P + "extra.STATUS"));
        Parcel parcel = Parcel.obtain();
        // The cache field is cast to AudioCacheMap, so it must stay that concrete type; the data
        // position is reset to 0 before the map is read back.
        parcel.writeParcelable((AudioCacheMap) service.cache, 0);
        parcel.setDataPosition(0);
        AudioCacheMap copy = parcel.readParcelable(AudioCacheMap.class.getClassLoader());
        assertEquals(CacheState.STOPPED, copy.getStatus(url));
        assertEquals("/x/a.mp3", copy.getFilePath(url));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // requested opens once the first 1024 bytes are flushed, so the download is known to be
        // mid-transfer; release lets the handler finish only after the cancel has gone out.
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server.handle("/slow", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The response declares 2048 bytes but sends only half before waiting, so the client
            // cannot finish early.
            exchange.sendResponseHeaders(200, 2048);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
                out.flush();
                requested.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[1024]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        String url = server.url("/slow");
        service.download(url, false, false);
        // The downloader is started as a service rather than run with handleIntent, so it
        // downloads on its own worker thread and the test thread stays free to cancel it.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.DOWNLOADING, service.getStatus(url));

        // cancelDownload queues another start of the downloader; delivering it as start id 2
        // reaches the running instance while its worker is still blocked.
        service.cancelDownload(url);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        downloader.destroy();                       // what its stopSelf() leads to
        release.countDown();
        // Waits up to ten seconds for the worker thread, found by its IntentService name, to
        // finish before the final state is read.
        for (Thread worker : Thread.getAllStackTraces().keySet())
            if (worker.getName().equals("IntentService[FileDownloader]")) worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.CANCELLED, service.getStatus(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getFilePath(url) + ".part").exists());
    }

    @Test
    public void downloaderNamesAFileInAFolderAfterTheUri() throws Exception {
        // Given only a folder as EXTRA_TO_PATH, the downloader names the file after the URI's last
        // path segment, here a.mp3.
        File folder = app.getCacheDir();
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/a.mp3"))
                .putExtra(FileDownloader.EXTRA_TO_PATH, folder.getPath());
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent().destroy();
        assertEquals(audio.length, new File(folder, "a.mp3").length());
    }
}
