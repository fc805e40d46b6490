package did.chicapps.onedirection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// The system's part for the app under Robolectric, which only records the services that the app
// starts: it starts each service as Android would (one live instance, created once, onStartCommand for
// each intent, destroyed once it has stopped itself) and runs what the app started meanwhile until
// nothing is left. Broadcasts are recorded by BroadcastRecorder.
public class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> live = new LinkedHashMap<>();
    private int startId;
    private int seen;

    public AppHost() {
        // a new process: no broadcast manager of an earlier one, no broadcasts yet
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        BroadcastRecorder.sent.clear();
        // AsyncTasks run at once, their results reach the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        // The intent must name its component; an implicit intent throws NullPointerException here.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = live.get(name);
        if (controller == null) {
            try {
                // Keyed by class name, so each service has one live instance, created once, as on
                // Android.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("no service " + name, e);
            }
            live.put(name, controller);
        }
        return controller;
    }

    // the live instance of the service that the intent names, created if there is none
    public Service service(Intent intent) {
        return controller(intent).get();
    }

    // hands the intent to onStartCommand of the service that it names
    public void startCommand(Intent intent) {
        // startId keeps rising across all services, like the system's start ids.
        controller(intent).withIntent(intent).startCommand(0, ++startId);
    }

    // starts the service that the intent names, then runs until nothing is left
    public void startService(Intent intent) {
        startCommand(intent);
        runUntilIdle();
    }

    public void runUntilIdle() {
        // Repeats until a pass finds nothing to do, since each step may cause more: a handled
        // intent broadcasts, a receiver starts a service, and so on.
        boolean busy = true;
        while (busy) {
            busy = false;
            for (ServiceController<? extends Service> controller : live.values()) {
                if (controller.get() instanceof IntentService) {
                    // An IntentService handles intents on its own looper, which is read from its
                    // private field; idling it runs every queued intent.
                    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(worker).idle();
                }
            }
            // The main looper delivers broadcasts and AsyncTask results.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            // Services started meanwhile get their onStartCommand in the order they were started.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; busy = true) {
                startCommand(started);
            }
            for (Iterator<ServiceController<? extends Service>> it = live.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> controller = it.next();
                // A service is destroyed only after it stopped itself, then forgotten, so the next
                // start creates a new instance.
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    controller.destroy();
                    it.remove();
                    busy = true;
                }
            }
        }
    }

    // the broadcasts sent since the last call
    public List<Intent> newBroadcasts() {
        // Locked so that the copy and the new count come from the same list state.
        synchronized (BroadcastRecorder.sent) {
            // seen starts at 0, matching the list that the constructor cleared; each broadcast is
            // returned once.
            List<Intent> broadcasts = new ArrayList<>(BroadcastRecorder.sent.subList(seen, BroadcastRecorder.sent.size()));
            seen = BroadcastRecorder.sent.size();
            return broadcasts;
        }
    }
}
