/*
 * Static helpers that read this app's own package data from PackageManager and keep a first-open
 * timestamp in shared preferences. The methods without a Context parameter take the Context from
 * ApplicationHolder and return "" or 0L when no application is set. The others use the Context
 * passed in.
 */
package ai.solsavia.common.utils

import ai.solsavia.code.ApplicationHolder
import ai.solsavia.code.ErrorLogger
import ai.solsavia.code.PreferencesHolder

import android.content.Context
import android.content.pm.PackageManager

@PublishedApi
internal class AppUtils private constructor() {
    companion object {

        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        fun getAppVersionName(): String? {
            // A missing application returns "" rather than null. The versionName read below may
            // itself be null, hence the String? return type.
            val context = ApplicationHolder.getApplication() ?: return ""
            val packageInfo =
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_PERMISSIONS
                )
            return packageInfo.versionName
        }

        @JvmStatic
        @Throws(PackageManager.NameNotFoundException::class)
        fun getFirstInstallTime(): Long {
            // The NameNotFoundException that getPackageInfo can throw is declared, not caught, so
            // callers must handle it. firstInstallTime is in milliseconds since the epoch.
            val context = ApplicationHolder.getApplication() ?: return 0L
            return context.packageManager.getPackageInfo(
                context.packageName, PackageManager.GET_PERMISSIONS
            ).firstInstallTime
        }

        @JvmStatic
        fun getFirstOpenTime(): Long {
            val provider = PreferencesHolder.SharedPreferencesProvider
            val prefs = provider.getPreferences()
            var firstOpenTime = prefs.getLong("FirstOpenTime", 0L)
            // 0L marks "not yet stored". The first call stores the current time, and every later
            // call returns that same value until the preferences are cleared.
            if (firstOpenTime == 0L) {
                firstOpenTime = System.currentTimeMillis()
                prefs.edit().putLong("FirstOpenTime", firstOpenTime).apply()
            }
            return firstOpenTime
        }

        @JvmStatic
        @Suppress("DEPRECATION")
        fun getMetaData(context: Context, key: String?): String? {
            return try {
                val applicationInfo = context.packageManager.getApplicationInfo(
                    context.packageName,
                    PackageManager.GET_META_DATA
                )
                // metaData is null when the manifest declares none, and calling getString on it
                // then throws. The catch below turns that, like any other failure, into a logged
                // error and "".
                applicationInfo.metaData.getString(key)
            } catch (e: Throwable) {
                ErrorLogger.appendAndLog(e, StringBuilder().append("a").append("Failed to load meta-data, NameNotFound: "))
                ""
            }
        }

        @JvmStatic
        @Suppress("deprecation")
        fun isApkInstalled(context: Context, packageName: String?): Boolean {
            try {
                val packageManager: PackageManager = context.packageManager
                // A null packageName makes !! throw, which the catch turns into false, the same
                // result as for a package that is not installed.
                val packageInfo = packageManager.getPackageInfo(packageName!!, PackageManager.GET_GIDS)
                return packageInfo != null
            } catch (e: Exception) {
            }
            return false
        }

    }
}
