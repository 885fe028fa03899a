/*
 * Tracks who is waiting for the result of a notification permission request and tells each waiting
 * listener the outcome. If PermissionsActivity reports a denial, listeners get false at once. If
 * it reports a grant, the system's app notification settings are opened and this object registers
 * for app status changes. On the next foreground it reads the real enabled state, notifies, and
 * unregisters. notifyListeners empties the set and drops the "NOTIFICATION" callback, so each
 * registered listener hears once per request.
 */
package ai.solsavia.code

import ai.solsavia.common.LifecycleManager
import ai.solsavia.common.OnAppStatusChangedListener
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.push.EmPush
import ai.solsavia.push.components.PermissionsActivity
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.safedk.android.utils.Logger
import java.util.Collections

internal class NotificationPermissionManager: PermissionsActivity.Callback, OnAppStatusChangedListener {

    // 通知权限结果的监听器集合
    val listeners = Collections.synchronizedSet(HashSet<EmPush.NotificationPermissionListener>())

    /**
     * Set only by startWatching and cleared in onForeground, so foreground events that come before
     * a request are ignored.
     */
    var requested = false

    override fun onPermissionGranted() {
        notifyListeners(true)
    }

    fun notifyListeners(success: Boolean) {
        for (listener in listeners) {
            listener.response(success)
        }
        // Clearing after the loop ensures a later request does not call back listeners that have
        // already been answered.
        listeners.clear()
        PermissionsActivity.unregisterAsCallback("NOTIFICATION")
    }

    /**
     * A granted result is not final here; settings are opened and the answer is taken from
     * areNotificationsEnabled when the app returns to the foreground.
     */
    override fun onPermissionResult(granted: Boolean) {
        var watchingSettings = false
        if (granted) {
            // 跳转到系统通知设置页，回到前台后再检查结果
            startWatching()
            watchingSettings = true
        }

        if (!watchingSettings) {
            notifyListeners(false)
        }
    }

    fun startWatching() {
        // Set before the settings screen opens, so the foreground event when the user comes back
        // is the one that gets handled.
        requested = true
        settingsOpener.openAppNotificationSettings()
        LifecycleManager.addOnAppStatusChangedListener(this)
    }

    class SettingsOpener {
        fun openAppNotificationSettings() {
            try {
                val application = ContextUtils.getApplication()
                val intent = Intent().apply {
                    // NEW_TASK is required because the activity is started from the application
                    // context, not from an activity. Both the older package and uid extras and the
                    // provider package extra are supplied.
                    action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    putExtra("app_package", application!!.packageName)
                    putExtra("app_uid", application.applicationInfo.uid)
                    putExtra("android.provider.extra.APP_PACKAGE", application.packageName)
                }
                // Failures are ignored. Listeners then stay pending until the next foreground,
                // which still reports the current enabled state.
                startActivityLogged(application!!, intent)
            } catch (e: Throwable) {
                // 打开设置页失败时忽略
            }
        }

        fun startActivityLogged(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                // A null intent is logged but never started.
                return
            }
            context.startActivity(intent)
        }
    }

    override fun onForeground(activity: Activity, isMainProcess: Boolean) {
        if (requested) {
            // Cleared before notifying so that later foreground events do nothing until
            // startWatching is called again.
            requested = false
            val enabled = NotificationHelper.areNotificationsEnabled()
            notifyListeners(enabled)
            LifecycleManager.removeOnAppStatusChangedListener(this)
        }
    }

    override fun onBackground(activity: Activity, isMainProcess: Boolean) {
    }

    companion object {
        /**
         * One shared instance is created on first access, under a lock.
         */
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED, ::NotificationPermissionManager)
        val settingsOpener = SettingsOpener()
    }

}
