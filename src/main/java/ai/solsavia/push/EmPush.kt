package ai.solsavia.push

import ai.solsavia.code.CachedFlag
import ai.solsavia.code.FirebaseUtil
import ai.solsavia.code.NotificationHelper
import ai.solsavia.code.NotificationPermissionManager
import ai.solsavia.code.NotificationSender
import ai.solsavia.code.PushHelper
import ai.solsavia.code.PushMessageHandler
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.log.sLogD
import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.push.components.PermissionsActivity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build

import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject

/**
 * Public entry point of the push SDK. Every member is a static forwarder in the companion object,
 * so Java callers reach it without an instance.
 */
class EmPush {

    /**
     * value is the wire name reported with a token. HMS maps to "hps", not "hms".
     */
    enum class PushType(val value: String) {

        FCM("fcm"),
        HMS("hps")
    }

    fun interface NotificationPermissionListener {

        /**
         * Called with the result of a notification permission request.
         */
        fun response(granted: Boolean)
    }

    companion object {

        /**
         * 识别是否EngageMinds推送消息，只有此函数返回true，handleRemoteMessage 才会处理该消息
         * Determine whether the message is an SolsaVia push message
         * @param message 推送集成方所接收到的原始消息对象
         * @return true, is SolsaVia's push, otherwise false
         */
        @JvmStatic
        fun isEmPushMessage(message: Any?): Boolean {
            // The SDK probes run here, so isEmPushMessage and handleRemoteMessage read their results.
            if (FirebaseUtil.messagingAvailable == null) {
                FirebaseUtil.messagingAvailable = try {
                    /* Try to not hard reference FCM. If com.google.firebase:firebase-messaging is not included,
                     * this will throw a ClassNotFoundException. */
                    Class.forName("com.google.firebase.messaging.RemoteMessage")
                    true
                } catch (throwable: Throwable) {
                    logW("Firebase messaging SDK not integration: " + throwable.message)
                    false
                }
            }
            if (CachedFlag.hmsPushAvailable == null) {
                CachedFlag.hmsPushAvailable = try {
                    Class.forName("com.huawei.hms.push.RemoteMessage")
                    true
                } catch (throwable: Throwable) {
                    logW("c HMS messaging SDK not integration: " + throwable.message)
                    false
                }
            }
            return PushMessageHandler.isEmPushMessage(message)
        }

        /**
         * 处理EngageMinds推送消息，只有 isEmPushMessage 函数返回true 时才会处理
         * Handle an SolsaVia push message (String, JSONObject, Map, FCM or HMS RemoteMessage)
         * @param obj Original message object received by the push integrator
         */
        @JvmStatic
        fun handleRemoteMessage(obj: Any?) {
            // Anything that isEmPushMessage rejects is dropped without a log or an exception.
            if (isEmPushMessage(obj)) {

                sLogD(PushMessageHandler.tag + " EM handleRemoteMessage payload: " + obj)

                // Any throw while parsing or dispatching is caught and only logged, so a malformed
                // payload never reaches the caller.
                try {
                    if (obj is String) {
                        logD(PushMessageHandler.tag + " handleRemoteMessage remote message is String")

                        PushMessageHandler.handleRemoteMessage(obj)
                    } else if (obj is JSONObject) {
                        logD(PushMessageHandler.tag + " handleRemoteMessage remote message is JSONObject")
                        // optString yields an empty string when the key is absent, so
                        // sendNotification can receive "" rather than null.
                        val value = obj.optString("SolsaVia")

                        NotificationSender.instance.sendNotification(value)
                    } else if (obj is Map<*, *>) {
                        logD(PushMessageHandler.tag + " handleRemoteMessage remote message is Map")

                        val value = obj["SolsaVia"]
                        // A missing key gives null, and toString on it passes the text "null" on
                        // to sendNotification.
                        NotificationSender.instance.sendNotification(value.toString())
                    } else {

                        // FCM
                        // The is-check touches the FCM class only after the probe has passed, so
                        // an app without firebase-messaging never loads it here.
                        if (FirebaseUtil.messagingAvailable!! && obj is RemoteMessage) {
                            logD(PushMessageHandler.tag + " handleRemoteMessage remote message is firebase messaging")

                            val data = obj.data

                            // data["SolsaVia"] may be null when the key is absent.
                            NotificationSender.instance.sendNotification(data["SolsaVia"])
                        } else {

                            // HMS
                            if (CachedFlag.hmsPushAvailable!! && obj is com.huawei.hms.push.RemoteMessage) {
                                logD(PushMessageHandler.tag + " handleRemoteMessage remote message is huawei messaging")

                                PushMessageHandler.handleRemoteMessage(obj.data)
                            }
                        }
                    }
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    sLogW(PushMessageHandler.tag + " handleRemoteMessage return, RemoteMessage data illegal: " + throwable.message)
                }
            }
        }

        /**
         * 向EngageMinds上报push token
         * Report push token to SolsaVia.
         * @param token String
         *
         * @param type PushType
         */
        @JvmStatic
        fun registerPushToken(token: String?, type: PushType?) {
            PushMessageHandler.registerPushToken(token, type)
        }

        /**
         *  接收推送回调
         *
         * @param listener PushMessageListener
         */
        @JvmStatic
        fun registerMessageListener(listener: PushMessageListener?) {
            if (listener != null) {
                // The contains check keeps a listener from being registered twice, so it is called
                // once per message.
                if (!PushHelper.instance.listeners.contains(listener)) PushHelper.instance.listeners.add(
                    listener
                )
            }
        }

        /**
         * 取消接收推送回调
         *
         * @param listener PushMessageListener
         */
        @JvmStatic
        fun unRegisterMessageListener(listener: PushMessageListener?) {
            if (listener != null) {
                PushHelper.instance.listeners.remove(listener)
            }
        }

        /**
         * 请求通知权限方法，如果用弹窗方式显示时由Activity回调结果
         *
         */
        @JvmStatic
        fun requestNotificationPermission(
            showFallback: Boolean, onCompleteListener: NotificationPermissionListener?
        ) {
            val permissionManager = NotificationPermissionManager.instance

            // The listener is added before any outcome is known, so it is also notified on the
            // early already-enabled return.
            if (onCompleteListener != null) permissionManager.listeners.add(onCompleteListener)

            if (NotificationHelper.areNotificationsEnabled()) {
                permissionManager.notifyListeners(true)
                return
            }

            val activity = ContextUtils.getActivity()
            // Nothing can prompt without an activity, so the listeners are answered no.
            if (activity == null) {
                sLogW("CurrentActivity reference is null. SDK can't prompt the user with Notification Permission!")
                permissionManager.notifyListeners(false)
                return
            }

            val shouldShowPermissionRationale =
                PushMessageHandler.shouldShowNotificationRationale(activity)

            // When the user has declined before and a fallback is wanted, the request goes
            // straight to system settings instead of prompting again.
            if (showFallback && shouldShowPermissionRationale) {
                permissionManager.startWatching()
            } else {
                // The system prompt is only used on Android 13+ when the app also targets Android 13+

                val useOnlyNativeDialog = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
                    // The non-null assertion throws if the application context has not been set.
                    val application: Context = ContextUtils.getApplication()!!
                    val targetSdkVersion = try {
                        application.applicationContext.applicationInfo.targetSdkVersion
                    } catch (e: Exception) {
                        // A failed lookup counts as targetSdk 0, which disables the native dialog.
                        0
                    }
                    targetSdkVersion > Build.VERSION_CODES.S_V2
                } else {
                    false
                }

                if (useOnlyNativeDialog) {
                    // The callback is registered before the prompt starts, so the result of the
                    // activity can be delivered back to the permission manager.
                    PermissionsActivity.registerAsCallback(
                        "NOTIFICATION", permissionManager
                    )
                    PermissionsActivity.startPrompt(
                        showFallback,
                        "NOTIFICATION",
                        Manifest.permission.POST_NOTIFICATIONS,
                        NotificationPermissionManager::class.java
                    )
                } else {
                    // Without a runtime prompt, the options are to open settings or to report the
                    // request as denied.
                    if (showFallback) {
                        permissionManager.startWatching()
                    } else {
                        permissionManager.notifyListeners(false)
                    }
                }
            }
        }

        /**
         * Returns whether notifications are enabled for this application.
         *
         * @return boolean
         */
        @JvmStatic
        fun isNotificationPermissionGranted(): Boolean {
            return NotificationHelper.areNotificationsEnabled()
        }

        /**
         * 跳转系统设置通知页面
         *
         */
        @JvmStatic
        fun navigateNotificationSettings() {
            NotificationPermissionManager.settingsOpener.openAppNotificationSettings()
        }

        /**
         * 是否二次弹出权限申请弹窗
         *
         * @return boolean
         */
        @JvmStatic
        fun showNotificationPermissionRationale(activity: Activity?): Boolean {
            return PushMessageHandler.shouldShowNotificationRationale(activity)
        }
    }
}
