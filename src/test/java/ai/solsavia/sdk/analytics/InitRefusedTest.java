/*
 * Removes the manifest key so only the explicit init counts, inits with a key the collector does
 * not know, and checks that after the refusal a tracked event is never uploaded.
 */
package ai.solsavia.sdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InitRefusedTest {

    @Test
    public void initAnswered403StopsEventsFromBeingSaved() throws Exception {
        AppHost host = new AppHost().prepare();
        Apps.withoutManifestKey();
        host.start();

        EmSdk.init("unknown-app-key");
        // Up to 40 rounds of one device-clock second plus 250 ms of real time, until the collector
        // reports the refusal.
        for (int i = 0; i < 40 && host.collector.refusedCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(250);
        }
        assertEquals("the init was refused", 1, host.collector.refusedCount());

        EmSdk.track("after_refusal");
        EmSdk.flush();
        // awaitEvent runs all sixty of its rounds, flushing along the way, before it returns null.
        assertNull(host.awaitEvent("after_refusal"));
        // Neither #sdk_init nor the tracked event was stored, so no upload was even tried.
        assertEquals(1, host.collector.refusedCount());
        assertTrue(host.collector.initRequests().isEmpty());
    }
}
