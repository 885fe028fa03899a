/*
 * Waits for an Activity to be created and, when the held SdkInitializer's initialized field is
 * true, does a one-time handoff. It passes false to SdkInitializer.setInitialized, unregisters
 * itself from LifecycleManager, and queues SdkInitializer.initAsync with the pendingKey given at
 * construction on TaskExecutor.executor. All other lifecycle callbacks do nothing.
 */
package ai.solsavia.code;

import ai.solsavia.analyse.core.InitCallbackAdapter;
import ai.solsavia.analyse.core.SdkInitializer;
import ai.solsavia.common.LifecycleManager;
import ai.solsavia.common.OnActivityLifecycleCallback;
import ai.solsavia.code.TaskExecutor;

import android.app.Activity;
import android.os.Bundle;

public class ActivityCreatedCallback implements OnActivityLifecycleCallback {

    public final SdkInitializer analyseSession;
    public final String pendingKey;

    public ActivityCreatedCallback(SdkInitializer instance, String pendingKey) {
        this.analyseSession = instance;
        this.pendingKey = pendingKey;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // 仅在首个 Activity 创建时触发一次
        if (analyseSession.initialized) {
            SdkInitializer.setInitialized(analyseSession, false);
            // Unregistering here means later Activity creations no longer reach this callback.
            LifecycleManager.removeOnActivityLifecycleCallback(this);
            // The upload is handed to the executor rather than run inside the lifecycle callback.
            TaskExecutor.executor.execute(() -> uploadPending(pendingKey));
        }
    }

    public final void uploadPending(String disableKey) {
        // The async init gets an InitCallbackAdapter built from the same session that was checked
        // in onActivityCreated.
        SdkInitializer.initAsync(disableKey, new InitCallbackAdapter(analyseSession));
    }

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}
}
