/*
 * Provides notification helpers: checking whether the app may post notifications, turning HTML
 * into styled text, and resolving icons and images by name. Images are found in a fixed order: a
 * web URL is downloaded, any other name is tried as an asset, then as the asset name plus each
 * known image suffix, and last as a drawable resource. Every method reads the application from
 * ContextUtils and reports failures through the log instead of throwing.
 */
package ai.solsavia.code

import ai.solsavia.common.log.logE
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ContextUtils
import android.R
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.text.Html
import androidx.core.app.NotificationManagerCompat
import java.io.InputStream
import java.net.URL

internal object NotificationHelper {

    fun areNotificationsEnabled(): Boolean {
        // Any exception, including the one `!!` raises when no application is available, is
        // reported as notifications being disabled.
        return try {
            val application = ContextUtils.getApplication()
            NotificationManagerCompat.from(application!!).areNotificationsEnabled()
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 将 HTML 字符串转换为样式文本
     */
    fun toHtmlText(text: String): CharSequence {
        // API 24 and later need an explicit mode flag; legacy mode gives the same output as the
        // older single-argument call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(text)
        }
    }

    /**
     * 根据资源名称获取 Resource ID
     */
    fun getResourceIcon(resName: String): Int {
        val smallIconId: Int
        val application = ContextUtils.getApplication() as Context
        // The trimmed name is looked up among the app's own drawables first; getIdentifier returns
        // 0 when nothing matches.
        val resourceId = application.resources.getIdentifier(
            resName.trim(),
            "drawable",
            application.packageName
        )

        if (resourceId != 0) {
            smallIconId = resourceId
        } else {
            smallIconId = try {
                // When the app has no such drawable, a matching static field on the platform's
                // android.R.drawable class is read by reflection. The name is used as given here,
                // not trimmed.
                R.drawable::class.java.getField(resName).getInt(null)
            } catch (e: Throwable) {
                logE("NotificationManager getResourceIcon error: ${e.message}", e)
                // 0 means no icon was found, and getBitmapFromAssetsOrResourceName treats it the
                // same way.
                0
            }
        }
        return smallIconId
    }

    /**
     * 根据文件名或资源名称,从assets 或 从 drawable中
     */
    fun getBitmapFromAssetsOrResourceName(filename: String?): Bitmap? {
        if (filename.isNullOrEmpty()) return null

        var bitmap: Bitmap? = null
        val path = filename.trim()
        // A web URL is only downloaded. On failure this returns null and does not go on to check
        // assets or resources.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            try {
                val url = URL(path)
                //打开网络输入流
                val inputStream = url.openConnection().getInputStream()
                //生成一个图片
                bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
            } catch (e: Throwable) {
                logE("NotificationManager getBitmapFromURL ${path}, error: ${e.message}", e)
            }
            return bitmap
        }
        try {
            val application = ContextUtils.getApplication() as Context
            var inputStream: InputStream?
            try {
                // decodeStream returns null for data it cannot decode, so the bitmap null check
                // below also catches files that are not images.
                inputStream = application.assets.open(filename)
                bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
            } catch (e: Throwable) {
                logW("NotificationManager BitmapFactory.decodeStream error: ${e.message}")
            }
            if (bitmap != null) {
                return bitmap
            }
            // Suffixes are tried in list order and the first one that decodes wins. For example,
            // "logo" is tried as "logo", then "logo.png", "logo.webp", and so on.
            val suffixes = mutableListOf(".png",".webp",".jpg", ".gif", ".bmp")
            for (suffix in suffixes) {
                try {
                    inputStream = application.assets.open(filename + suffix)
                    bitmap = inputStream.use { BitmapFactory.decodeStream(it) }
                } catch (e: Throwable) {
                    logW("NotificationManager BitmapFactory.decodeStream error: ${e.message}")
                }
                if (bitmap != null) {
                    return bitmap
                }
            }
            // If no asset matched, the name falls back to a drawable resource lookup, and a result
            // of 0 skips decoding.
            val resIconId = getResourceIcon(filename)
            if (resIconId != 0) {
                bitmap = BitmapFactory.decodeResource(application.resources, resIconId)
            }
        } catch (e: Throwable) {
            // Also catches the failed cast when no application is available, so the method returns
            // null instead of throwing.
            logE("NotificationManager getBitmapFromAssetsOrResourceName error: ${e.message}", e)
        }
        return bitmap
    }

}
