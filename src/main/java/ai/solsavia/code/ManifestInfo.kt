/*
 * Reads two optional values from the app's manifest meta-data once, when the lazy instance is
 * first created. The small icon may be given as a resource int or as a mipmap name, which is
 * resolved with getIdentifier. The accent color may be an int or a hex string. Each field stays
 * null when its value is absent, has another type, or fails to load, and failures are logged as
 * warnings.
 */
package ai.solsavia.code

import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ContextUtils
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import java.math.BigInteger

internal class ManifestInfo {

    var smallIconRes: Int? = null
    var accentColor: Int? = null

    /**
     * Returns 0 for a null or empty name. getIdentifier also returns 0 when no mipmap has that
     * name, so callers get 0 rather than null.
     */
    fun getMipmapId(context: Context, resourceName: String?): Int {
        if (resourceName.isNullOrEmpty()) {
            return 0
        }
        return context.getResources().getIdentifier(resourceName, "mipmap", context.getPackageName())
    }

    /**
     * Bundle's untyped indexed get. Any exception it throws becomes null.
     */
    fun getMetaValue(bundle: Bundle, key: String): Any? {
        try {
            return bundle[key]
        } catch (e: Throwable) {
            return null
        }
    }

    init {
        try {
            val context = ContextUtils.getApplication() as Context
            val pm = context.packageManager
            val ai: ApplicationInfo
            // API 33 and newer require the ApplicationInfoFlags overload, and older versions use
            // the deprecated int-flag overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ai = pm.getApplicationInfo(context.packageName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
            } else {
                @Suppress("DEPRECATION")
                ai = pm.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            }

            // metaData is null when the manifest declares none. Passing it on then throws, and the
            // outer catch leaves both fields null.
            val bundle = ai.metaData
            var v: Any?
            v = getMetaValue(bundle, "ai.solsavia.sdk.SMALL_ICON")
            if (v is Int) {
                smallIconRes = v
            } else if (v is String) {
                smallIconRes = getMipmapId(context, v)
            }

            // The inner try keeps a smallIconRes that was already set when only the color fails to
            // parse.
            try {
                v = getMetaValue(bundle, "ai.solsavia.sdk.ACCENT_COLOR")
                if (v is Int) {
                    accentColor = v
                } else if (v is String) {
                    // The string is parsed as hex, then cut down to 32 bits. "FFFF0000" gives
                    // 4294901760, and toInt turns that into -65536. A leading "#" throws
                    // NumberFormatException, which is logged, and accentColor stays null.
                    accentColor = BigInteger(v, 16).toInt()
                }
            } catch (e: Exception) {
                logW("ManifestInfo get accent color error: ", e)
            }
        } catch (e: Throwable) {
            logW("ManifestInfo get meta data error: ", e)
        }
    }

    companion object {
        /**
         * The lazy delegate is synchronized by default, so the meta-data is read only once even if
         * several threads ask for it first.
         */
        val instance: ManifestInfo by lazy { ManifestInfo() }
    }
}
