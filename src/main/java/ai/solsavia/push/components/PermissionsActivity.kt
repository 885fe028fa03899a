package ai.solsavia.push.components

import ai.solsavia.analyse.IgnoreTrackAppViewScreenAndAppClick
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.ContextUtils

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.core.app.ActivityCompat

import java.util.concurrent.ConcurrentHashMap

/**
 * Invisible relay that asks the system for one runtime permission and hands the answer to the
 * [Callback] registered under the request key, then closes itself.
 */
@IgnoreTrackAppViewScreenAndAppClick
class PermissionsActivity : Activity() {

    /**
     * Callbacks run on the main thread from onRequestPermissionsResult, or on the caller's thread
     * when startPrompt fails.
     */
    interface Callback {
        fun onPermissionGranted()

        /**
         * The permission was denied. fallbackToSettings is true when the caller asked for a
         * fallback and the system will not show its dialog again (denied for good), so the only
         * way left is the app's settings page.
         */
        fun onPermissionResult(fallbackToSettings: Boolean)
    }

    private val tag = "PermissionsActivity"
    private var key: String? = null
    private var permission: String? = null
    private var fallbackToSettings = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        key = intent?.getStringExtra(EXTRA_KEY)
        permission = intent?.getStringExtra(EXTRA_PERMISSION)
        fallbackToSettings = intent?.getBooleanExtra(EXTRA_FALLBACK, false) ?: false
        // This is a local copy so the null check smart-casts; the var property itself cannot be
        // smart-cast.
        val permission = permission
        if (key.isNullOrEmpty() || permission.isNullOrEmpty()) {
            logW("$tag onCreate return: key or permission is empty")
            finish()
            return
        }
        // A recreated activity (e.g. after rotation) still has the first request pending, so it
        // only waits for that result.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CODE) {
            // This activity makes no request under any other code.
            return
        }
        // An empty result means the request was interrupted, which counts as denied.
        answer(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }

    private fun answer(granted: Boolean) {
        // The callback stays registered after the answer; the caller removes it with
        // unregisterAsCallback.
        val callback = key?.let { callbacks[it] }
        logD("$tag $permission granted: $granted, callback: $callback")
        if (callback == null) {
            logW("$tag no callback registered for key $key")
        } else if (granted) {
            callback.onPermissionGranted()
        } else {
            // No rationale after a denial means "don't ask again" is in force.
            val deniedForGood = !ActivityCompat.shouldShowRequestPermissionRationale(this, permission!!)
            callback.onPermissionResult(fallbackToSettings && deniedForGood)
        }
        // Every path finishes, so the invisible activity never outlives its answer.
        finish()
    }

    companion object {
        /**
         * A fixed code is enough, because each instance makes at most one request.
         */
        private const val REQUEST_CODE = 2
        private const val EXTRA_KEY = "permission_key"
        private const val EXTRA_PERMISSION = "android_permission"
        private const val EXTRA_FALLBACK = "fallback_to_settings"

        /**
         * The map is static and concurrent because entries outlive each activity instance and may
         * be registered from any thread. Registering again under the same key replaces the earlier
         * callback.
         */
        private val callbacks = ConcurrentHashMap<String, Callback>()

        @JvmStatic
        fun registerAsCallback(key: String, callback: Callback) {
            callbacks[key] = callback
        }

        @JvmStatic
        fun unregisterAsCallback(key: String) {
            callbacks.remove(key)
        }

        /**
         * Opens this activity to request androidPermission; the answer goes to the callback
         * registered under key (callbackClass is only named in the log).
         */
        @JvmStatic
        fun startPrompt(
            fallbackToSettings: Boolean,
            key: String,
            androidPermission: String,
            callbackClass: Class<*>
        ) {
            val activity = ContextUtils.getActivity()
            // The foreground activity is preferred so the prompt joins its task. Without any
            // context nothing starts and no callback is called.
            val context = activity ?: ContextUtils.getApplication() ?: return
            val intent = Intent(context, PermissionsActivity::class.java).apply {
                putExtra(EXTRA_KEY, key)
                putExtra(EXTRA_PERMISSION, androidPermission)
                putExtra(EXTRA_FALLBACK, fallbackToSettings)
                // From the application context a new task is required.
                if (activity == null) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            }
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                // Not declared in the manifest, or no way to start it: answered as denied.
                logW("PermissionsActivity startPrompt for ${callbackClass.simpleName} failed: ${e.message}")
                // The callback is called here, not from the activity, so it runs on the thread
                // that called startPrompt.
                callbacks[key]?.onPermissionResult(false)
            }
        }
    }
}
