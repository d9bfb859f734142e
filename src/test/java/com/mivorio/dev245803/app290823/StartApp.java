/*
 * Hosts the app inside Robolectric and does the Android work that Robolectric leaves undone. It
 * creates the bound services ahead of time and registers their binders, then builds a screen
 * activity from its class name. settle drains started services until both the looper and the start
 * queue are empty. start runs bindable first so the screen's bindService calls find binders during
 * setup. StationScreenTestBase reuses start, settle and bound.
 */
package com.mivorio.dev245803.app290823;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.ListActivity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app in its host, Robolectric: builds the station screen named by the property
 * "screen" (Radio40341 by default) from the manifest, does Android's part for the services it
 * starts and binds, lets the main looper run, and prints what the screen shows. Not in the suite
 * (it needs the stand-in server running); the README runs it. The screen tests use its host part.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Package prefix for screen class names and for service actions.
     */
    static final String P = "com.mivorio.dev245803.app290823.";
    /**
     * Services created by bindable, keyed by class; settle sends their starts to these instances,
     * so all state stays in the one object the screens are bound to.
     */
    final Map<Class<?>, Service> bound = new HashMap<Class<?>, Service>();

    /** Creates a service that the screens bind, and hands its binder to their bindService calls. */
    void bindable(Class<? extends Service> type, String action) {
        Service service = Robolectric.buildService(type).create().get();
        // The screens' bind intents are matched against this one, so its action, context and class
        // must be the ones they use.
        Intent intent = new Intent(P + action, null, RuntimeEnvironment.getApplication(), type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(intent));
        bound.put(type, service);
    }

    /**
     * Lets the main looper run and gives each started service its intent: a bound service's
     * onStartCommand, or a new IntentService's worker, until nothing is left to run.
     */
    @SuppressWarnings("unchecked")
    void settle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each pass takes one started-service intent; handling it may start more, which later
        // passes take, so the loop ends only when the queue is empty.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (bound.containsKey(type)) {
                // A bound service already exists, so its start goes to that instance, always with
                // flags 0 and start id 1.
                bound.get(type).onStartCommand(intent, 0, 1);
            } else {
                // Any other started service is run as an IntentService: a fresh instance handles
                // the intent on this thread and is destroyed afterwards.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            }
            // Results the handled service posted run before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Builds the screen with the audio and cache services at hand, and lets it settle. */
    ActivityController<? extends Activity> start(String screen) throws Exception {
        bindable(AudioService.class, "audio.action.START");
        bindable(AudioCacheService.class, "AudioCache.action.START");
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class)).setup();
        settle();
        return controller;
    }

    static String shown(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        // Passing -Dscreen picks another station screen by its class name in the package.
        Activity screen = start(System.getProperty("screen", "Radio40341")).get();
        System.out.println(screen.getTitle());
        ListAdapter rows = ((ListActivity) screen).getListAdapter();
        // rows is null when the screen has no adapter; then no rows are printed.
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            System.out.println("  " + ((AudioItem) rows.getItem(i)).getTitle());
        }
        System.out.println("Now playing: " + shown(screen, R.id.track_title));
        System.out.println("Time: " + shown(screen, R.id.time_current));
    }
}
