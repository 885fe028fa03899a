package ai.solsavia.common.utils

import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.view.WindowManager

@PublishedApi
internal class ScreenUtils private constructor() {
    companion object {
        /**
         * Full screen width in pixels, system bars included, in the current orientation.
         */
        @JvmStatic
        fun getPhoneWidth(context: Context): Int {
            return getRealMetrics(context).widthPixels
        }

        /**
         * Full screen height in pixels, system bars included, in the current orientation.
         */
        @JvmStatic
        fun getPhoneHeight(context: Context): Int {
            return getRealMetrics(context).heightPixels
        }

        @Suppress("DEPRECATION")
        private fun getRealMetrics(context: Context): DisplayMetrics {
            val metrics = DisplayMetrics()
            try {
                val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                // From R on, the display bounds come from maximumWindowMetrics, because
                // getRealMetrics is deprecated there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // This branch fills only width and height; density and the other fields keep
                    // their constructor values.
                    val bounds = windowManager.maximumWindowMetrics.bounds
                    metrics.widthPixels = bounds.width()
                    metrics.heightPixels = bounds.height()
                } else {
                    windowManager.defaultDisplay.getRealMetrics(metrics)
                }
            } catch (e: Exception) {
                // No window service (e.g. a restricted context): the resources' metrics are the
                // app window size, without system bars.
                metrics.setTo(context.resources.displayMetrics)
            }
            return metrics
        }
    }
}
