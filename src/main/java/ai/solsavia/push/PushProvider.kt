/*
 * Fetches a push token when init is called and on every return to the foreground, then reports it
 * to PushMessageHandler. requestToken lets only one fetch run at a time by using an atomic flag.
 * getToken asks Firebase first, and if no token comes back it runs the HMS lookup on TaskExecutor,
 * using the app id read from the AGConnect options. The callback clears the flag and registers the
 * token only when it is non-empty.
 */
package ai.solsavia.push

import ai.solsavia.code.ErrorLogger
import ai.solsavia.code.FirebaseUtil
import ai.solsavia.code.PushMessageHandler
import ai.solsavia.common.LifecycleManager
import ai.solsavia.common.OnAppStatusChangedListener
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.code.TaskExecutor

import android.app.Activity
import android.content.Context

import com.huawei.agconnect.AGConnectOptionsBuilder
import com.huawei.hms.aaid.HmsInstanceId

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.LazyThreadSafetyMode

internal class PushProvider private constructor() : OnAppStatusChangedListener {

    fun interface TokenCallback {
        fun onToken(type: EmPush.PushType, token: String?)
    }

    companion object {

        @JvmStatic
        val instance: PushProvider by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { PushProvider() }
    }

    /**
     * True while a fetch is pending. It is cleared only inside requestToken's callback.
     */
    private val isRequestToken = AtomicBoolean(false)

    // Requests the FCM token first and falls back to HMS when none is returned
    private fun getToken(listener: TokenCallback) {

        logD("PushProvider request FCM token...")

        FirebaseUtil.fetchToken(object : FirebaseUtil.TokenCallback {
            override fun onTokenReceived(token: String?) {

                logD("PushProvider request FCM token end... $token")

                // An empty FCM token counts the same as null. The HMS lookup is handed to
                // TaskExecutor rather than run on the Firebase callback thread.
                if (token.isNullOrEmpty()) {
                    TaskExecutor.executor.execute {
                        fetchHmsToken(listener)
                    }
                } else {
                    listener.onToken(EmPush.PushType.FCM, token)
                }
            }
        })
    }

    private fun requestToken() {
        // A call made while a fetch is pending returns at once, so repeated foreground events do
        // not start overlapping fetches.
        if (isRequestToken.get()) {
            logD("PushProvider request token ongoing return..")
            return
        } else {
            isRequestToken.set(true)
        }

        getToken(object : TokenCallback {
            override fun onToken(type: EmPush.PushType, token: String?) {

                // The flag is cleared before the empty check, so a failed fetch still lets the
                // next foreground event try again.
                isRequestToken.set(false)

                if (!token.isNullOrEmpty()) {
                    PushMessageHandler.registerPushToken(token, type)
                }
            }
        })
    }

    fun init() {
        requestToken()
        LifecycleManager.addOnAppStatusChangedListener(this)
    }

    /**
     * If the fetch started by init is still pending, this call returns without doing anything.
     */
    override fun onForeground(activity: Activity, initialStart: Boolean) {
        requestToken()
    }

    override fun onBackground(activity: Activity, initialStart: Boolean) {}

    private fun fetchHmsToken(listener: TokenCallback) {
        logD("PushProvider request HMS token..")

        var token: String? = null
        try {
            val context = ContextUtils.getApplication() as Context
            var appId: String? = null
            try {
                val options =
                    AGConnectOptionsBuilder().build(context)
                appId = options.getString("client/app_id")
                sLogW("c Fetching HMS registration token appId: $appId")
            } catch (throwable: Throwable) {
                logW("c Fetching HMS registration token check availability failed: " + throwable.message)
            }
            // Without an app id, HmsInstanceId is never called and the listener receives HMS with
            // a null token.
            if (!appId.isNullOrEmpty()) {
                token = HmsInstanceId.getInstance(context)
                    .getToken(appId, "HCM")
                sLogW("c Fetching HMS registration token: $token")
            }
        } catch (throwable: Throwable) {
            ErrorLogger.appendAndLog(throwable, StringBuilder().append("c").append(" Fetching HMS registration token error: "))
        }

        logD("PushProvider request HMS token end... $token")

        // This is reached after any caught failure as well, so the HMS path always answers the
        // listener.
        listener.onToken(EmPush.PushType.HMS, token)
    }
}
