/*
 * Connects push providers to the SDK. It reports a device token as a user property and decides
 * whether an incoming message carries this SDK's payload key, whether the message is a raw JSON
 * string, JSONObject, Map, or Firebase or Huawei RemoteMessage. It extracts that key's value and
 * hands it to NotificationSender, and it tells callers whether to show a notification-permission
 * rationale.
 */
package ai.solsavia.code

import ai.solsavia.analyse.core.AnalyseManager
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.sLogD
import ai.solsavia.common.log.sLogW
import ai.solsavia.push.EmPush

import android.Manifest
import android.app.Activity
import android.os.Build

import androidx.core.app.ActivityCompat

import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

internal object PushMessageHandler {

    val tag = this::class.java.simpleName

    /**
     * Needs both a non-empty token and a push type; the pair is sent as one "#user_set" operation
     * using the type's value field.
     */
    fun registerPushToken(token: String?, pushType: EmPush.PushType?) {
        if (token.isNullOrEmpty()) {
            sLogW("$tag registerPushToken return, token is empty")
            return
        }

        if (pushType == null) {
            sLogW("$tag registerPushToken return, PushType is null")
            return
        }

        AnalyseManager.getInstance().userOperation(
            "#user_set", JSONObject().apply {
                put("#push_token", token)
                put("#push_type", pushType.value)
            }
        )
    }

    /**
     * True only when the data parses as a non-empty JSON object whose "SolsaVia" value is a
     * non-empty string; parse errors yield false rather than throwing.
     */
    fun isEmPushJsonString(data: String?): Boolean {
        if (data.isNullOrEmpty()) {
            sLogW("$tag isEmPushMessage return, RemoteMessage data is empty: $data")
            return false
        }

        try {
            val json = JSONObject(data)
            if (json.length() == 0) {
                return false
            }

            val emData = json.optString("SolsaVia")
            if (emData.isNullOrEmpty()) {
                return false
            }

            return true
        } catch (e: Throwable) {
            e.printStackTrace()
            sLogW("$tag isEmPushMessage return, RemoteMessage data not json data: $data")
        }

        return false
    }

    /**
     * Plain String, JSONObject and Map messages are checked before the provider types; any other
     * type, or a provider whose SDK is unavailable, gives false.
     */
    fun isEmPushMessage(message: Any?): Boolean {
        if (message == null) {
            sLogW("$tag isEmPushMessage return, FCM RemoteMessage is empty")
            return false
        }
        try {
            when (message) {
                is String -> {
                    logD("$tag isEmPushMessage remote message is String")
                    return isEmPushJsonString(message)
                }

                is JSONObject -> {
                    logD("$tag isEmPushMessage remote message is JSONObject")
                    // optString returns an empty string for a missing key, so a missing key yields
                    // false.
                    return !message.optString("SolsaVia").isNullOrEmpty()
                }

                is Map<*, *> -> {
                    logD("$tag isEmPushMessage remote message is Map")
                    val emData = message["SolsaVia"]
                    // Any non-null value counts through its toString, so a number such as 1
                    // passes, while a null or "" value does not.
                    return !emData?.toString().isNullOrEmpty()
                }
            }

            // SDK availability is checked before the type check so a missing push SDK class is never loaded
            if (FirebaseUtil.messagingAvailable == true && message is RemoteMessage) {
                logD("$tag isEmPushMessage remote message is firebase messaging")
                // Firebase data is already a map, so the key is read directly.
                return message.data.isNotEmpty() && !message.data["SolsaVia"].isNullOrEmpty()
            }

            if (CachedFlag.hmsPushAvailable == true && message is com.huawei.hms.push.RemoteMessage) {
                logD("$tag isEmPushMessage remote message is huawei messaging")
                // Huawei data is a JSON string, so it goes through the same string check.
                return isEmPushJsonString(message.data)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            sLogW("$tag isEmPushMessage return false: ${e.message}")
        }

        return false
    }

    /**
     * Forwards only the payload key's value, itself a JSON string, to NotificationSender. A null
     * payload passes null, which sendNotification logs and drops. A missing key passes "", which
     * is dropped on the worker thread, and malformed JSON throws from here to the caller.
     */
    fun handleRemoteMessage(payload: String?) {
        sLogD("$tag handleRemoteMessage payload: $payload")
        val json = payload?.let { JSONObject(it) }
        val emData = json?.optString("SolsaVia")
        NotificationSender.instance.sendNotification(emData)
    }

    @JvmStatic
    fun shouldShowNotificationRationale(activity: Activity?): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (activity != null) {
                return ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, Manifest.permission.POST_NOTIFICATIONS
                )
            }
        } else {
            // Android 13 以下，如果没有通知权限，则显示通知权限的 Rationale
            if (NotificationHelper.areNotificationsEnabled()) {
                return false
            }
        }
        return true
    }
}
