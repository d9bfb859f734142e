/*
 * Base for the station screen tests. start brings up the station server, makes every media player
 * report a 60000 ms track with no prepare delay, and hands the screen to StartApp's host. tearDown
 * stops the server and clears the data source transforms after each test. The helpers act on
 * controller.get(), the current activity, so they keep working after a recreate. Those that
 * trigger work call host.settle so started services and posted results have run before the test
 * reads anything.
 */
package com.mivorio.dev245803.app290823;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stationserver.StationServer;

/**
 * What the station screen tests share: the screen as the app starts it, with its services run by
 * StartApp's host part and the stand-in station server up, and the ways the tests drive it.
 */
public abstract class StationScreenTestBase {
    /**
     * One host per test, so its bound services last for the whole test.
     */
    final StartApp host = new StartApp();
    private StationServer server;
    ActivityController<? extends Activity> controller;

    /** Starts the server and the named screen; each test keeps the screen under its own type. */
    Activity start(String screen) throws Exception {
        server = StationServer.start();
        // Every data source gets a 60000 ms duration and a prepare delay of 0, whatever it points
        // to.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = host.start(screen);
        return controller.get();
    }

    @After
    public void tearDown() {
        server.stop();
        // Clears the descriptor transform tagAsset sets, so it does not carry into the next test.
        DataSource.reset();
    }

    String shown(int id) {
        return StartApp.shown(controller.get(), id);
    }

    boolean visible(int id) {
        return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    void option(int id) throws Exception {
        shadowOf(controller.get()).clickMenuItem(id);
        host.settle();
    }

    void contextItem(int group, int row) throws Exception {
        // The row goes in as the item id and the group picks the action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        controller.get().onContextItemSelected(item);
        host.settle();
    }

    /** Runs the host until the condition holds; the track info tasks run on worker threads. */
    void until(BooleanSupplier condition) throws Exception {
        // At most 1000 tries 10 ms apart, about ten seconds plus settle time, before the assertion
        // fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            host.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The one dialog showing; none or more than one fails. */
    static Dialog showing() {
        // distinct drops a dialog recorded twice, and only dialogs still showing count.
        List<Dialog> showing = ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).distinct().collect(Collectors.toList());
        assertEquals(1, showing.size());
        return showing.get(0);
    }

    static String dialogText(int id) {
        return ((TextView) showing().findViewById(id)).getText().toString();
    }

    String shared() {
        // Takes the next activity the screen started, which must be the share intent; if there is
        // none, this throws NullPointerException.
        return shadowOf(controller.get()).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Robolectric's retriever reads no file: it answers with the tags registered for the asset's range. */
    void tagAsset(String path, int key, String value) throws Exception {
        // Every descriptor maps to a name built from its offset, so the tags registered below
        // match when the screen's retriever opens the same asset range.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        try (AssetFileDescriptor file = controller.get().getAssets().openFd(path)) {
            ShadowMediaMetadataRetriever.addMetadata(
                    DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()), key, value);
        }
    }
}
