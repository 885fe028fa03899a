package ai.solsavia.sdk;

import static org.robolectric.Shadows.shadowOf;

import ai.solsavia.code.TaskExecutor;
import ai.solsavia.collector.Collector;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part of an app start: the collector stand-in, the app's meta-data, the provider
 * Android creates at start, and the launcher activity.
 */
public final class AppHost {
    public static final String APP_KEY = "test-app-key";

    /**
     * Only APP_KEY is known to the collector, so an init with any other key is refused.
     */
    public final Collector collector = new Collector(Collections.singleton(APP_KEY));
    public ActivityController<MainActivity> activity;
    private int marks;

    /** Starts the collector and gives the app its meta-data, before anything of the SDK runs. */
    public AppHost prepare() throws Exception {
        collector.start();
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("ai.solsavia.sdk.APP_KEY", APP_KEY);
        metaData.putString("ai.solsavia.sdk.SERVER_URL", collector.url());
        // The meta-data must be in place before EmProvider is created, because the SDK reads the
        // key and server URL at init.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // No Google Play services on this device: the advertising id service cannot be bound.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        return this;
    }

    /** Creates EmProvider as Android does at app start, then launches the launcher activity. */
    public AppHost start() throws Exception {
        Robolectric.setupContentProvider(EmProvider.class);
        // setup() runs create, start and resume, so the SDK sees an activity in the foreground.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return this;
    }

    /**
     * Waits for an event at the collector while the device clock runs, so delayed uploads go. An
     * event saved just as an upload ends gets no delayed upload of its own, so once the flush
     * interval has passed, a flush is asked for too.
     */
    public JSONObject awaitEvent(String eid) throws InterruptedException {
        // Each of up to 60 rounds waits 0.5 s in real time and advances the device clock by 1 s.
        for (int i = 0; i < 60; i++) {
            JSONObject event = collector.awaitEvent(eid, 500);
            if (event != null) {
                return event;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // For the first ten rounds only the timers send events.
            if (i >= 10) {
                EmSdk.flush();
            }
        }
        return null;
    }

    /**
     * Lets the SDK's background saves end, then tracks a marker and uploads at once: once the
     * marker has arrived, every event tracked before it has arrived too. Returns the marker's name.
     */
    public String settle() throws Exception {
        idle();
        ThreadPoolExecutor executor = TaskExecutor.executor;
        // This waits at most 100 × 20 ms = 2 s for the executor to drain, then goes on regardless.
        for (int i = 0; i < 100 && (executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()); i++) {
            Thread.sleep(20);
        }
        // Every marker name is new, so a marker from an earlier call cannot end this wait.
        String mark = "mark_" + ++marks;
        EmSdk.track(mark);
        // A flush asked for while an upload is under way is dropped, so it is asked for again.
        for (int i = 0; i < 30; i++) {
            EmSdk.flush();
            if (collector.awaitEvent(mark, 1000) != null) {
                return mark;
            }
        }
        throw new AssertionError(mark + " never arrived");
    }

    /** The events named eid the collector has received, in the order they arrived. */
    public List<JSONObject> events(String eid) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : collector.events()) {
            if (eid.equals(event.optString("eid"))) {
                found.add(event);
            }
        }
        return found;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
