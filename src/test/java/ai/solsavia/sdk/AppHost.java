package ai.solsavia.sdk;

import static org.robolectric.Shadows.shadowOf;

import ai.solsavia.collector.Collector;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.MainActivity;

import java.time.Duration;
import java.util.Collections;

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

    public final Collector collector = new Collector(Collections.singleton(APP_KEY));
    public ActivityController<MainActivity> activity;

    /** Starts the collector and gives the app its meta-data, before anything of the SDK runs. */
    public AppHost prepare() throws Exception {
        collector.start();
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("ai.solsavia.sdk.APP_KEY", APP_KEY);
        metaData.putString("ai.solsavia.sdk.SERVER_URL", collector.url());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // No Google Play services on this device: the advertising id service cannot be bound.
        shadowOf(app).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        return this;
    }

    /** Creates EmProvider as Android does at app start, then launches the launcher activity. */
    public AppHost start() throws Exception {
        Robolectric.setupContentProvider(EmProvider.class);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return this;
    }

    /** Waits for an event at the collector while the device clock runs, so delayed uploads go. */
    public JSONObject awaitEvent(String eid) throws InterruptedException {
        for (int i = 0; i < 60; i++) {
            JSONObject event = collector.awaitEvent(eid, 500);
            if (event != null) {
                return event;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
