/*
 * Finds the running Application without a Context by calling hidden framework methods through
 * reflection, first ActivityThread.currentApplication and then AppGlobals.getInitialApplication,
 * and keeps the result in a soft reference so repeated calls skip reflection until it is cleared.
 */
package ai.solsavia.code

import android.app.Application

import java.lang.ref.SoftReference

internal class ApplicationHolder {

    companion object ApplicationProvider {

        var cachedApplication: SoftReference<Application?>? = null

        fun getApplication(): Application? {
            if (cachedApplication == null || cachedApplication?.get() == null) {
                var application: Application? = null
                try {
                    // A null result fails the cast to Application and lands in the catch, so the
                    // fallback below still runs.
                    application = Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null) as Application
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (application == null) {
                    try {
                        application = Class.forName("android.app.AppGlobals")
                            .getMethod("getInitialApplication").invoke(null) as Application
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // A null result is cached too, but get() then returns null, so the next call
                // retries both lookups.
                cachedApplication = SoftReference(application)
            }
            return cachedApplication?.get()
        }
    }
}
