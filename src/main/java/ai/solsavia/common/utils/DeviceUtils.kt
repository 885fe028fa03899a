/*
 * Device and identity helpers: random request ids, a screen-size class, a session id cached in
 * OsBrandUtils.sessionId, a uid stored in shared preferences, and HarmonyOS checks. Each id is the
 * string form of a random UUID. The session id is created once per value of that field, while the
 * uid is kept until preferences are cleared.
 */
package ai.solsavia.common.utils

import ai.solsavia.code.ApplicationHolder
import ai.solsavia.code.OsBrandUtils
import ai.solsavia.code.PreferencesHolder

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

import java.lang.reflect.Method
import java.util.UUID

import kotlin.math.pow
import kotlin.math.sqrt

@PublishedApi
internal class DeviceUtils private constructor() {
    companion object {
        @JvmStatic
        fun createReqId(): String {
            return UUID.randomUUID().toString()
        }


        @JvmStatic
        fun getDeviceType(): Int {
            val metrics = DisplayMetrics()
            val app = ApplicationHolder.getApplication()
            (app?.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getMetrics(
                metrics
            )
            // The diagonal in inches comes from pixels divided by dpi on each axis. 1080 px at 400
            // xdpi and 2340 px at 400 ydpi give 2.7 and 5.85 inches, so the diagonal is sqrt(7.29
            // + 34.22), about 6.44, which maps to 1.
            val x = (metrics.widthPixels / metrics.xdpi).toDouble().pow(2.0)
            val y = (metrics.heightPixels / metrics.ydpi).toDouble().pow(2.0)
            // 屏幕尺寸
            val screenInches = sqrt(x + y)
            val deviceType =
                if (screenInches >= 6.5 && screenInches < 9.0) {
                    2
                } else if (screenInches < 6.5) {
                    1
                } else if (screenInches >= 9.0) {
                    3
                } else {
                    0
                }
            return deviceType
        }


        @JvmStatic
        fun getSessionId(): String {
            // Double-checked locking on the OsBrandUtils class. Once the id is set, the outer
            // check skips the lock, and the inner check stops a second caller that was waiting on
            // the lock from replacing it.
            if (OsBrandUtils.sessionId.isEmpty()) {
                synchronized(OsBrandUtils::class.java) {
                    if (OsBrandUtils.sessionId.isEmpty()) {
                        OsBrandUtils.sessionId = UUID.randomUUID().toString()
                    }
                }
            }
            return OsBrandUtils.sessionId
        }

        @JvmStatic
        fun getUUID(): String {
            val provider = PreferencesHolder.SharedPreferencesProvider
            var uid: String = provider.getPreferences().getString("uid", "") ?: ""
            // An empty string means "none stored". The first call saves a new UUID with apply(),
            // which writes to disk in the background.
            if (uid.isEmpty()) {
                uid = UUID.randomUUID().toString()
                provider.getPreferences().edit().putString("uid", uid).apply()
            }
            return uid
        }

        @JvmStatic
        fun getHarmonyOSVersion(): String {
            try {
                // SystemProperties is reached through reflection. Any exception, a null result or
                // a non-String result all yield "".
                val clazz = Class.forName("android.os.SystemProperties")
                val method: Method = clazz.getMethod("get", String::class.java)
                return method.invoke(clazz, "hw_sc.build.platform.version") as? String ?: ""
            } catch (e: Exception) {
            }
            return ""
        }

        @JvmStatic
        fun isHarmonyOS(): Boolean {
            return OsBrandUtils.checker.isHarmonyOs()
        }
    }
}
