package ai.solsavia.sdk.example;

import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app started as Android starts it, with Robolectric as the device: run by `mvn -Pexample test`.
 * It makes a few calls an app makes and prints what the collector stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost().prepare().start();
        System.out.println("Collector listening at " + host.collector.url());

        // JSONObject.put throws a checked JSONException, which the method's throws clause covers.
        EmSdk.track("level_up", new JSONObject().put("level", 3).put("hero", "knight"));
        EmSdk.login("player-42");
        // Sends what is queued now rather than waiting for a batch.
        EmSdk.flush();

        for (String name : new String[] {"#sdk_init", "level_up", "#user_login"}) {
            // The result may be null, and it is then printed as "nothing"; this run only prints
            // and asserts nothing.
            JSONObject event = host.awaitEvent(name);
            System.out.println("collector received " + name + ": " + (event == null ? "nothing" : event.toString(2)));
        }
        host.collector.stop();
    }
}
