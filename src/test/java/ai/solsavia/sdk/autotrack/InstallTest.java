/*
 * Gives the app different first-install and last-update times and enables install tracking both
 * from the server mask and from the app. It then checks that exactly one #app_install and one
 * #app_update are recorded, the update carrying the last update time.
 */
package ai.solsavia.sdk.autotrack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import ai.solsavia.analyse.EmAnalytics.AutoTrackEventType;
import ai.solsavia.sdk.AppHost;
import ai.solsavia.sdk.EmSdk;

import android.app.Application;
import android.content.pm.PackageInfo;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {

    @Test
    public void installAndUpdateAreTrackedOnce() throws Exception {
        AppHost host = new AppHost().prepare();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // 1000 for install and 2000 for the last update; the update event is expected to report
        // 2000.
        info.firstInstallTime = 1_000L;
        info.lastUpdateTime = 2_000L;
        // The server's mask enables install tracking; the app enables it again on its own.
        host.collector.setAutoTrackMask(AutoTrackEventType.TRACK_INSTALL.value());
        host.start();
        host.awaitEvent("#sdk_init");
        // Enabling again after the server mask must not give a second install or update event.
        EmSdk.enableAutoTrack(Collections.singletonList(AutoTrackEventType.TRACK_INSTALL));
        host.settle();

        assertEquals(1, Tracked.props(host, "#app_install").size());
        assertEquals(1, Tracked.props(host, "#app_update").size());
        assertEquals(2_000L, Tracked.props(host, "#app_update").get(0).getLong("#last_update_time"));
    }
}
