/*
 * Tracks which activities are started so it can report when the app enters or leaves the
 * foreground, and passes each lifecycle event on to the registered callbacks. Every created,
 * started or resumed activity becomes currentActivity. Start and stop events add and remove
 * identity keys in startedActivities. Listeners are told about foreground when that set goes from
 * empty to one entry, and about background when it becomes empty again, always with false as the
 * second argument.
 */
package ai.solsavia.code

import ai.solsavia.common.OnActivityLifecycleCallback
import ai.solsavia.common.OnAppStatusChangedListener
import ai.solsavia.common.log.logI
import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.SoftReference
import java.util.LinkedHashSet
import java.util.concurrent.CopyOnWriteArrayList

internal object AppLifecycleTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Tracks started [android.app.Activity] instances by identity key.
     */
    val startedActivities: MutableSet<String> = LinkedHashSet()

    /**
     * Tracks whether the application is currently considered to be in the foreground.
     *
     * This flag is updated during [android.app.Activity] start/stop events.
     */
    var isForeground: Boolean = false

    /**
     * Held through a SoftReference so the tracker does not keep the activity alive, which means
     * get() can return null once the activity has been collected.
     */
    var currentActivity: SoftReference<Activity>? = null

    /**
     * Both lists are copy-on-write, so a callback or listener can be added or removed while an
     * event is being dispatched without disturbing that loop.
     */
    val lifecycleCallbacks = CopyOnWriteArrayList<OnActivityLifecycleCallback>()
    val appStatusListeners = CopyOnWriteArrayList<OnAppStatusChangedListener>()

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = SoftReference(activity)
        lifecycleCallbacks.forEach { callback ->
            callback.onActivityCreated(activity, savedInstanceState)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        currentActivity = SoftReference(activity)
        startedActivities.add(toKey(activity))
        // Only the first started activity switches to foreground. For example, A starts (size 1,
        // foreground), B starts (size 2, no notice), A stops (size 1), B stops (size 0,
        // background).
        if (startedActivities.size == 1) {
            notifyAppStatus(activity, isForeground = true)
        }
        lifecycleCallbacks.forEach { callback ->
            callback.onActivityStarted(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = SoftReference(activity)
        lifecycleCallbacks.forEach { callback ->
            callback.onActivityResumed(activity)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        lifecycleCallbacks.forEach { callback ->
            callback.onActivityPaused(activity)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Removing a key that is not in the set is a no-op. A stop that was never matched by a
        // start still reaches the size check, though, and can report background again if the set
        // is already empty.
        startedActivities.remove(toKey(activity))
        if (startedActivities.size == 0) {
            notifyAppStatus(activity, isForeground = false)
        }
        lifecycleCallbacks.forEach { callback ->
            callback.onActivityStopped(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        logI("onActivitySaveInstanceState: ${activity.javaClass.name}")
    }

    override fun onActivityDestroyed(activity: Activity) {
        lifecycleCallbacks.forEach { callback ->
            callback.onActivityDestroyed(activity)
        }
    }

    /**
     * Class name plus identity hash means two instances of the same activity class count
     * separately. A repeated start of the same instance adds no second entry because the
     * collection is a set.
     */
    fun toKey(activity: Activity): String = "${activity.javaClass.name}@${System.identityHashCode(activity)}"

    fun notifyAppStatus(activity: Activity, isForeground: Boolean) {
        // The flag is updated before the listener check, so isForeground stays accurate even when
        // nobody is listening.
        this.isForeground = isForeground
        if (appStatusListeners.isEmpty()) {
            return
        }
        for (listener in appStatusListeners) {
            if (isForeground) {
                listener.onForeground(activity, false)
            } else {
                listener.onBackground(activity, false)
            }
        }
    }
}
