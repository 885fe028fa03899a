/*
 * Installs a default uncaught-exception handler before the SDK starts, then crashes one thread
 * before and one after enabling crash tracking. Both exceptions must still reach that earlier
 * handler, while only the second gives an #app_crash and an #app_exit. The recorded reason must
 * contain the exception's class name and message.
 */
package ai.solsavia.sdk.autotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.solsavia.analyse.EmAnalytics.AutoTrackEventType;
import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    @Test
    public void uncaughtExceptionGivesCrashAndExitAndReachesPreviousHandler() throws Exception {
        List<Throwable> previous = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> previous.add(throwable));
        AppHost host = new AppHost().prepare().start();

        crash("not tracked");
        EmSdk.enableAutoTrack(Collections.singletonList(AutoTrackEventType.TRACK_CRASH));
        crash("boom");
        host.settle();

        // The first crash was not tracked but still reached the earlier handler, making two.
        assertEquals(2, previous.size());
        assertEquals(1, Tracked.props(host, "#app_crash").size());
        String reason = Tracked.props(host, "#app_crash").get(0).getString("#app_crashed_reason");
        assertTrue(reason, reason.contains("IllegalStateException: boom"));
        assertEquals(1, Tracked.props(host, "#app_exit").size());
    }

    private static void crash(String message) throws InterruptedException {
        // Throwing on a new thread leaves the exception uncaught. The default handler runs on that
        // thread before it ends, and join returns only after it has ended.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        });
        thread.start();
        thread.join();
    }
}
