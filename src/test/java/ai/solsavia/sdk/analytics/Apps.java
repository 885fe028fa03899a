package ai.solsavia.sdk.analytics;

import static org.robolectric.Shadows.shadowOf;

import ai.solsavia.code.CoreSettings;
import ai.solsavia.code.TaskExecutor;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

/** What the analytics tests need beyond AppHost. */
final class Apps {
    private Apps() {
    }

    /** Takes APP_KEY out of the manifest meta-data AppHost.prepare() gave, so the app calls init itself. */
    static void withoutManifestKey() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("ai.solsavia.sdk.APP_KEY");
    }

    /** Waits until the save and send workers have finished what is due now (an upload in progress too). */
    static void settle() {
        CoreSettings settings = CoreSettings.SingletonHolder.INSTANCE;
        // Each worker has its own looper, apart from the main one, so AppHost.idle does not drain
        // them.
        shadowOf(settings.saveWorker.handler.getLooper()).idle();
        shadowOf(settings.sendWorker.handler.getLooper()).idle();
    }

    /** Waits until the events tracked so far are stored (they are saved on the SDK's executor). */
    static void stored() throws InterruptedException {
        // This waits at most 50 × 100 ms = 5 s, then drains the saves the executor posted to the
        // save looper.
        for (int i = 0; i < 50 && TaskExecutor.executor.getActiveCount() + TaskExecutor.executor.getQueue().size() > 0; i++) {
            Thread.sleep(100);
        }
        shadowOf(CoreSettings.SingletonHolder.INSTANCE.saveWorker.handler.getLooper()).idle();
    }
}
