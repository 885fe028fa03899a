/*
 * Static facade over AppLifecycleTracker. It adds and removes activity lifecycle callbacks and
 * foreground/background listeners in the tracker's collections, registers the tracker with the
 * Application, and exposes the current activity, the foreground flag, and a per-activity key.
 * Listeners are only notified after registerLifecycleCallback has been called, because the tracker
 * gets its events from the Application.
 */
package ai.solsavia.common

import ai.solsavia.code.AppLifecycleTracker
import android.app.Activity
import android.app.Application

class LifecycleManager private constructor() {
    companion object {

        /**
         * 监听 Activity 生命周期变化
         */
        @JvmStatic
        fun addOnActivityLifecycleCallback(listener: OnActivityLifecycleCallback?) {
            AppLifecycleTracker.apply {
                // Null listeners are ignored, and a listener already present is not added a second
                // time.
                if (listener != null && !lifecycleCallbacks.contains(listener)) {
                    lifecycleCallbacks.add(listener)
                }
            }
        }

        /**
         * 监听前后台切换
         */
        @JvmStatic
        fun addOnAppStatusChangedListener(listener: OnAppStatusChangedListener?) {
            AppLifecycleTracker.apply {
                if (listener != null && !appStatusListeners.contains(listener)) {
                    appStatusListeners.add(listener)
                }
            }
        }

        /**
         * 注册 Activity 生命周期回调
         */
        @JvmStatic
        fun registerLifecycleCallback(application: Application) {
            AppLifecycleTracker.apply {
                // Unregistering first means calling this twice still leaves the tracker registered
                // only once.
                application.unregisterActivityLifecycleCallbacks(this)
                application.registerActivityLifecycleCallbacks(this)
            }
        }

        /**
         * 获取 Activity实例
         */
        @JvmStatic
        fun getActivity(): Activity? {
            // Returns null when the tracker holds no activity reference or that reference is
            // empty.
            return AppLifecycleTracker.currentActivity?.get()
        }

        /**
         * 应用是否处于前台
         */
        @JvmStatic
        fun isAppForeground(): Boolean {
            return AppLifecycleTracker.isForeground
        }

        /**
         * 移除 Activity生命周期变化 的监听
         */
        @JvmStatic
        fun removeOnActivityLifecycleCallback(listener: OnActivityLifecycleCallback?) {
            AppLifecycleTracker.apply {
                // Null is ignored, and removing a listener that is not registered has no effect.
                if (listener != null) {
                    lifecycleCallbacks.remove(listener)
                }
            }
        }

        /**
         * 移除 前后台切换 的监听
         */
        @JvmStatic
        fun removeOnAppStatusChangedListener(listener: OnAppStatusChangedListener?) {
            AppLifecycleTracker.apply {
                if (listener != null) {
                    appStatusListeners.remove(listener)
                }
            }
        }

        /**
         * 获取 Activity 的标识 key
         */
        @JvmStatic
        fun hash(activity: Activity): String {
            // The key comes from AppLifecycleTracker.toKey, so it matches the keys the tracker
            // uses for the same activity.
            return AppLifecycleTracker.toKey(activity)
        }
    }

}
