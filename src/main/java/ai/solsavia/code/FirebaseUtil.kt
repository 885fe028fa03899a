/*
 * Fetches the Firebase Cloud Messaging registration token and passes it to a caller's callback.
 * fetchToken sets up the default Firebase app when an Application is available, then requests the
 * token asynchronously. A failed task and a synchronous throw both report null to the callback.
 */
package ai.solsavia.code

import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.ContextUtils
import android.app.Application
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

object FirebaseUtil {
    @JvmField
    var messagingAvailable: Boolean? = null

    fun fetchToken(callback: TokenCallback?) {
        try {
            val app: Application? = ContextUtils.getApplication()
            if (app != null) {
                // Skipped when no Application is available; if getInstance then throws, the catch
                // below reports null.
                FirebaseApp.initializeApp(app)
            }
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        sLogW("FirebaseUtil Fetching FCM registration token failed: " + task.exception)
                        callback?.onTokenReceived(null)
                        return@addOnCompleteListener
                    }

                    val token = task.result
                    sLogW("FirebaseUtil Fetching FCM registration token: $token")
                    callback?.onTokenReceived(token)
                }
        } catch (t: Throwable) {
            sLogW("FirebaseUtil Fetching FCM registration token failed: " + t.message)
            callback?.onTokenReceived(null)
        }
    }

    fun interface TokenCallback {
        fun onTokenReceived(token: String?)
    }
}
