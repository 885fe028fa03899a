/*
 * Static accessors for the current activity (from LifecycleManager), the application (from
 * ApplicationHolder) and this package's launch intent, plus a starter that sends an Intent through
 * whichever of the two contexts is available.
 */
package ai.solsavia.common.utils

import ai.solsavia.code.ApplicationHolder
import ai.solsavia.common.LifecycleManager

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent

@PublishedApi
internal class ContextUtils private constructor() {
    companion object {
        @JvmStatic
        fun getActivity(): Activity? {
            return LifecycleManager.getActivity()
        }

        @JvmStatic
        fun getApplication(): Application? {
            return ApplicationHolder.getApplication()
        }

        @JvmStatic
        fun getLauncherIntent(context: Context): Intent? {
            // Returns null when the package declares no launcher activity.
            return context.packageManager.getLaunchIntentForPackage(context.packageName)
        }

        @JvmStatic
        fun isDestroyed(activity: Activity): Boolean {
            return activity?.isDestroyed ?: true
        }

        /**
         * Starts from the current activity if there is one, otherwise from the application.
         */
        @JvmStatic
        fun startActivity(intent: Intent) {
            // The activity is preferred. Starting from an Application context requires
            // FLAG_ACTIVITY_NEW_TASK on the intent.
            getActivity()?.let {
                it.startActivity(intent)
            } ?: run {
                // When there is neither an activity nor an application, the intent is dropped
                // without error.
                ApplicationHolder.getApplication()?.startActivity(intent)
            }
        }

    }
}
