/*
 * Runs each station's playlist IntentService directly through Robolectric against a local
 * StationServer and checks the broadcasts it sends. Helpers build action intents from the package
 * prefix and the station number, and look up the station's string arrays by name. run pushes one
 * intent through a fresh manager and captures what it broadcast. The server starts before each
 * test and stops after it; two tests stop it early to make fetches fail.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import stationserver.StationServer;

/** The four playlist managers, driven by their intents, expanding the stations from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix shared by actions, broadcast names and extra keys; X adds the namespace for
     * the extras.
     */
    private static final String P = "com.mivorio.dev245803.app290823.";
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * Index n - 1 holds the manager for station n, with n from 1 to 4.
     */
    private static final List<Class<? extends IntentService>> MANAGERS = List.of(Radio40341_PlaylistManager.class,
            Radio40342_PlaylistManager.class, Radio40343_PlaylistManager.class, Radio40344_PlaylistManager.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private StationServer server;

    @Before
    public void startServer() throws Exception {
        server = StationServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Looks the array up by name: n = 2 with kind "files" gives Radio40342_track_files.
     * getIdentifier returns 0 when no resource has that name.
     */
    private int array(int n, String kind) {
        return app.getResources().getIdentifier("Radio4034" + n + "_track_" + kind, "array", app.getPackageName());
    }

    /**
     * Builds P + "Radio4034n.PlaylistManager.action." plus the action, with the station's playlist
     * file as FILENAME. Tests replace that file by putting FILENAME again.
     */
    private Intent request(int n, String action) {
        return new Intent(P + "Radio4034" + n + ".PlaylistManager.action." + action)
                .putExtra(X + "FILENAME", "Radio4034" + n + "_playlist.json");
    }

    /** An EXPAND request with the descriptor a screen sends. */
    private Intent expand(int n) {
        Playlist descriptor = new PlaylistBuilder(app).setPath("Radio4034" + n + "/radio_playlist_290823_245803_4034" + n)
                .setExpandMode(ExpandMode.AUTOMATIC).setPlaylistMode(PlaylistMode.SHUFFLE).setRepeatMode(RepeatMode.OFF)
                .setClassName(P + "Radio4034" + n).build();
        return request(n, "EXPAND").putExtra(X + "PLAYLIST", descriptor).putExtra(X + "SAVE_AFTER_EXPANDING", true)
                .putExtra(X + "FILES_RES_ID", array(n, "files")).putExtra(X + "TITLES_RES_ID", array(n, "titles"))
                .putExtra(X + "DESCRIPTIONS_RES_ID", array(n, "descriptions")).putExtra(X + "TRACK_TYPES_RES_ID", array(n, "types"));
    }

    /** Runs one intent through a new manager and returns the broadcasts it sent. */
    private List<Intent> run(int n, Intent intent) {
        // Cleared first so the returned list holds only what this manager sends.
        shadowOf(app).clearBroadcastIntents();
        // handleIntent runs the request on the test thread, so every broadcast has been sent by
        // the time it returns.
        Robolectric.buildIntentService(MANAGERS.get(n - 1), intent).create().handleIntent();
        return new ArrayList<Intent>(shadowOf(app).getBroadcastIntents());
    }

    private static void assertBroadcast(Intent broadcast, int n, String name, String status) {
        assertEquals(P + "Radio4034" + n + ".PlaylistManager.broadcast." + name, broadcast.getAction());
        assertEquals(status, broadcast.getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandSavesAndLoadsEachStation() throws Exception {
        // A file without the expected header, used later to reach the load-error path.
        try (OutputStream out = app.openFileOutput("unreadable.json", 0)) {
            out.write("no header\n".getBytes("UTF-8"));
        }
        for (int n = 1; n <= 4; n++) {
            List<Intent> sent = run(n, expand(n));
            assertEquals(2, sent.size());
            // EXPANDED comes before SAVED, and neither carries a STATUS.
            assertBroadcast(sent.get(0), n, "PLAYLIST_EXPANDED", null);
            assertBroadcast(sent.get(1), n, "PLAYLIST_SAVED", null);
            Playlist expanded = sent.get(0).getParcelableExtra(X + "PLAYLIST");
            String[] files = app.getResources().getStringArray(array(n, "files"));
            assertEquals(files.length, expanded.size());
            assertEquals("Radio4034" + n, expanded.getFolder());
            assertEquals(PlaylistMode.SHUFFLE, expanded.getPlaylistMode());
            assertTrue(expanded.getItem(0).isAsset());
            for (int i = 0; i < files.length; i++) {
                AudioItem item = expanded.getItem(i);
                // .pls and .m3u entries are replaced by the relay address they lead to on the
                // local server; other files keep their name.
                String expected = files[i].endsWith(".pls") || files[i].endsWith(".m3u")
                        ? "http://127.0.0.1:18034/Radio4034" + n + "/relay/" : files[i];
                assertEquals(expected, item.getUri());
            }

            sent = run(n, request(n, "LOAD"));
            assertBroadcast(sent.get(0), n, "PLAYLIST_LOADED", null);
            // LOAD reads back the file that was just saved and must match the expanded list.
            assertTrue(expanded.isIdentical(sent.get(0).getParcelableExtra(X + "PLAYLIST")));

            // The 5 ms sleep makes the saved file older than a 1 ms maximum age, so the next load
            // is reported STALE.
            Thread.sleep(5);
            sent = run(n, request(n, "LOAD").putExtra(X + "MAX_AGE_MILLISECS", 1L));
            assertBroadcast(sent.get(0), n, "PLAYLIST_NOT_LOADED", "STALE");
            sent = run(n, request(n, "LOAD").putExtra(X + "FILENAME", "none.json"));
            assertBroadcast(sent.get(0), n, "PLAYLIST_NOT_LOADED", "NOT_FOUND");
            // A file that exists but cannot be parsed gives ERROR_LOADING, unlike a missing file,
            // which gives NOT_FOUND.
            sent = run(n, request(n, "LOAD").putExtra(X + "FILENAME", "unreadable.json"));
            assertBroadcast(sent.get(0), n, "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        }
    }

    @Test
    public void unreachableLinkReportsErrorExpanding() {
        // With the server down, stations 1 and 3, whose arrays hold links, must fail with a single
        // ERROR broadcast and no SAVED.
        server.stop();
        for (int n : new int[] {1, 3}) {
            List<Intent> sent = run(n, expand(n));
            assertEquals(1, sent.size());
            assertBroadcast(sent.get(0), n, "ERROR", "ERROR_EXPANDING");
        }
        // The failure is also kept as a status that can be read through getStatus with the app
        // context.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Radio40341_PlaylistManager.getStatus(app));
    }

    @Test
    public void cancelEndsRunningExpand() throws Exception {
        server.stop();
        // Takes the server's port and accepts connections but never answers, so the expand's fetch
        // blocks on it.
        try (ServerSocket silent = new ServerSocket(StationServer.DEFAULT_PORT, 1, InetAddress.getByName("127.0.0.1"))) {
            // Only created here: the intent goes to onHandleIntent directly, so CANCEL can arrive
            // through onStartCommand from another thread while the expand runs.
            Radio40341_PlaylistManager manager = Robolectric.buildIntentService(Radio40341_PlaylistManager.class,
                    expand(1)).create().get();
            Socket[] fetch = new Socket[1];
            Thread canceller = new Thread(() -> {
                try {
                    // Cancel once the request for the .pls link has arrived and waits for an answer.
                    fetch[0] = silent.accept();
                    // Reading the request line confirms the fetch is under way before CANCEL is
                    // sent.
                    new BufferedReader(new InputStreamReader(fetch[0].getInputStream())).readLine();
                    manager.onStartCommand(request(1, "CANCEL"), 0, 2);
                }
                catch (IOException e) {
                    throw new AssertionError(e);
                }
            });
            canceller.start();
            shadowOf(app).clearBroadcastIntents();
            long start = System.currentTimeMillis();
            manager.onHandleIntent(expand(1));
            // The time bound shows the blocked fetch was ended early rather than left waiting on
            // the silent socket.
            assertTrue(System.currentTimeMillis() - start < 10000);
            canceller.join();
            // Closed only after the join, which guarantees that accept has filled fetch[0].
            fetch[0].close();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals(1, sent.size());
            assertBroadcast(sent.get(0), 1, "ERROR", "CANCELLED_EXPANDING");
        }
    }
}
