package ai.solsavia.common;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity lifecycle events as forwarded by AppLifecycleTracker to the listeners added through
 * LifecycleManager.addOnActivityLifecycleCallback.
 */
public interface OnActivityLifecycleCallback {
    /**
     * savedInstanceState is null for a fresh start.
     */
    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    /**
     * The callbacks come in the Android activity lifecycle order: created, started, resumed, then
     * paused, stopped and destroyed.
     */
    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);
}
