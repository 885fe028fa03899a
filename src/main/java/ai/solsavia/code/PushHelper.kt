/*
 * Turns push notification events into navigation, analytics events and listener callbacks.
 * handleNotificationClick parses the notification JSON, reports the click, then picks an action by
 * its integer type: custom data for listeners, a deeplink view intent, the launcher activity, or
 * an activity named by class. Afterwards, for any type, it cancels the notification and reports a
 * dismissal with clicked set to true. Each received, clicked or dismissed report sends an
 * analytics event built from the campaign fields. It then posts the callback to every registered
 * listener on the main handler.
 */
package ai.solsavia.code

import ai.solsavia.analyse.core.AnalyseManager
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.Utils
import ai.solsavia.push.PushMessageListener
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.safedk.android.utils.Logger
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

/**
 * 推送处理器
 */
class PushHelper {
    /**
     * Copy-on-write, so listeners can be added or removed while a posted dispatch loop runs. Each
     * loop sees the list as it was when iteration started.
     */
    @JvmField
    val listeners: CopyOnWriteArrayList<PushMessageListener> = CopyOnWriteArrayList()

    /**
     * 处理通知点击事件，执行相应的推送行为。
     * 根据通知数据中的消息类型处理不同的推送行为，并取消通知。
     *
     * @param activity       上下文对象（Activity）。
     * @param notificationId 通知 ID。
     * @param json           通知数据的 JSON 字符串。
     */
    fun handleNotificationClick(activity: Activity, notificationId: Int, json: String) {
        // The JSONObject constructor throws on a malformed string and nothing here catches it, so
        // the notification is then neither cancelled nor reported.
        val jsonObject = JSONObject(json)
        val dataMap: Map<String, Any?>? = Utils.json2Map(jsonObject)
        // An empty or unconvertible payload returns before the click is tracked, and the
        // notification stays in place.
        if (dataMap == null || dataMap.isEmpty()) {
            sLogW("NotificationManager onClick failed: DataMap is null")
            return
        }
        // A missing or non-integer type becomes -1, which matches no branch. The notification is
        // still cancelled and reported below.
        val type = jsonObject.optInt("type", -1)
        // Reported before the action, so listeners and analytics see the click even if the action
        // fails.
        onNotificationClicked(dataMap)
        when (type) {
            0 -> {
                logD("PushHelper custom action notification clicked: " + dataMap["title"])
                // Type 0: the custom value is turned into a string and parsed again into a map for
                // listeners; no activity is started.
                val custom = dataMap["custom"]
                if (custom != null) {
                    handleCustomAction(custom.toString())
                }
            }

            1 -> {
                logD("PushHelper deeplink action notification clicked: " + dataMap["title"])
                try {
                    val url = dataMap["url"]
                    logD("PushHelper Deeplink notification clicked url: $url")
                    if (url == null) {
                        logD("PushHelper Deeplink notification clicked return: url is empty")
                    } else {
                        // Type 1: an implicit ACTION_VIEW intent on the url string, resolved by
                        // whichever activity handles that URI. Any failure, including no matching
                        // activity, is caught and logged.
                        val deepLinkIntent = Intent()
                        deepLinkIntent.action = Intent.ACTION_VIEW
                        deepLinkIntent.setData(Uri.parse(url.toString()))
                        deepLinkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        attachCustomBundle(deepLinkIntent, dataMap)
                        startActivitySafely(activity, deepLinkIntent)
                    }
                } catch (t: Throwable) {
                    ErrorLogger.appendAndLog(t, StringBuilder("PushHelper" + " Deeplink notification click failed: "))
                }
            }

            5 -> {
                openAppFromNotification(activity, dataMap)
            }

            6 -> {
                logD("PushHelper deeplink action notification clicked: " + dataMap["title"])
                try {
                    val url = dataMap["url"]
                    logD("PushHelper Deeplink notification click: $url")

                    if (url == null || url.toString().isEmpty()) {
                        logD("PushHelper Deeplink notification click return: url is empty")
                    }
                    var intent: Intent? = null
                    // Type 6: url holds a fully qualified activity class name, and an empty or
                    // missing value falls back to the launcher intent. An unknown class throws
                    // ClassNotFoundException, and the catch below turns that into
                    // openAppFromNotification.
                    if (url == null || url.toString().isEmpty()) {
                        intent = ContextUtils.getLauncherIntent(activity)
                    } else {
                        intent = Intent(activity, Class.forName(url.toString()))
                    }
                    if (intent != null) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        attachCustomBundle(intent, dataMap)
                        startActivitySafely(activity, intent)
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    logW("PushHelper Deeplink notification click failed: " + t.message)
                    openAppFromNotification(activity, dataMap)
                }
            }

            else -> {}
        }
        logD("PushHelper cancelNotification: $notificationId")
        // Runs for every type after its action. The dismissal is reported with clicked true, which
        // sets it apart from dismissals reported with false.
        NotificationSender.instance.cancelNotification(notificationId)
        onNotificationDismissed(dataMap, true)
    }

    /**
     * 打开应用并传递自定义数据。
     *
     * @param activity 上下文对象（Activity）。
     * @param dataMap  通知数据的 Map 对象。
     */
    private fun openAppFromNotification(activity: Activity, dataMap: Map<String, Any?>) {
        logD("PushHelper Open APP action notification clicked " + dataMap["title"])
        try {
            // Returns quietly when the package has no launcher intent; the caller still cancels
            // the notification.
            val intent = ContextUtils.getLauncherIntent(activity) ?: return
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            attachCustomBundle(intent, dataMap)
            startActivitySafely(activity, intent)
        } catch (t: Throwable) {
            ErrorLogger.appendAndLog(
                t,
                StringBuilder("PushHelper" + " Open APP action notification click failed: ")
            )
        }
    }

    /**
     * 将 DataMap 中的自定义数据转换为 JSON 格式并添加到 Intent 的 Bundle 中。
     *
     * @param intent  要添加数据的 Intent 对象。
     * @param dataMap 通知数据的 DataMap 对象。
     */
    private fun attachCustomBundle(intent: Intent, dataMap: Map<String, Any?>) {
        var customBundle: Bundle? = null
        // custom must hold a JSON object string. It is converted to a Bundle and merged into the
        // intent extras. Unparsable text is logged, and the intent is sent without extras.
        val customData = dataMap["custom"]
        if (customData != null) {
            try {
                val jsonObject = JSONObject(customData.toString())
                customBundle = Utils.json2Bundle(jsonObject)
            } catch (t: Throwable) {
                ErrorLogger.appendAndLog(
                    t,
                    StringBuilder("PushHelper" + " getCustomBundle failed not json data: ")
                )
            }
        }
        if (customBundle != null) {
            intent.putExtras(customBundle)
        }
    }

    /**
     * 处理通知接收事件，记录日志并通知所有监听器。
     *
     * @param dataMap 接收到的通知数据的 DataMap 对象。
     */
    fun onNotificationReceived(dataMap: Map<String, Any?>) {
        logD("PushHelper onNotificationReceived: " + dataMap["title"])
        trackNotificationAction("#notification_received", dataMap)
        // Tracking runs on the calling thread. Listener callbacks are posted to the main handler
        // and run later, in list order.
        TaskExecutor.mainHandler.post {
            for (listener in listeners) {
                listener.onNotificationReceived(dataMap)
            }
        }
    }

    /**
     * 处理通知被点击事件，记录日志并通知所有监听器。
     * 触发通知被点击事件，记录相关日志，并通知所有监听器。
     *
     * @param dataMap 点击的通知的数据。
     */
    fun onNotificationClicked(dataMap: Map<String, Any?>) {
        logD("PushHelper onNotificationClicked: " + dataMap["title"])
        trackNotificationAction("#notification_clicked", dataMap)
        TaskExecutor.mainHandler.post {
            for (listener in listeners) {
                listener.onNotificationClicked(dataMap)
            }
        }
    }

    /**
     * 当通知被关闭时触发该回调。
     * 记录通知关闭的日志，并通知所有监听器。
     *
     * @param dataMap 关闭的通知的数据。
     * @param clicked 是否点击了通知。
     */
    fun onNotificationDismissed(dataMap: Map<String, Any?>?, clicked: Boolean) {
        logD("PushHelper onNotificationDismissed: " + dataMap?.get("title") + ", clicked: " + clicked)
        // A null map is allowed here. Tracking then returns early, but listeners are still called
        // with null.
        trackNotificationAction("#notification_dismissed", dataMap)
        TaskExecutor.mainHandler.post {
            for (listener in listeners) {
                listener.onNotificationDismissed(dataMap, clicked)
            }
        }
    }

    /**
     * 处理自定义操作。
     *
     * @param custom 自定义数据的 JSON 字符串。
     */
    private fun handleCustomAction(custom: String) {
        logD("PushHelper handleCustomAction: $custom")
        var data: Map<String, Any?>? = null
        try {
            val dataJson = JSONObject(custom)
            // If parsing fails, data stays null and listeners still receive
            // handleCustomAction(null).
            data = Utils.json2Map(dataJson)
        } catch (t: Throwable) {
            ErrorLogger.appendAndLog(
                t,
                StringBuilder("PushHelper" + " handleCustomAction data parse exception: ")
            )
        }
        val finalData = data
        TaskExecutor.mainHandler.post {
            for (listener in listeners) {
                listener.handleCustomAction(finalData)
            }
        }
    }

    /**
     * 跟踪通知操作
     *
     * @param eventName 事件名称
     */
    private fun trackNotificationAction(eventName: String, data: Map<String, Any?>?) {
        if (data == null || data.isEmpty()) {
            logD("PushHelper trackNotificationAction return: DataMap is empty")
            return
        }
        try {
            val trackProperties = JSONObject()
            val campaignId = data["campaign_id"]
            // JSONObject.put with a null value removes the key, so absent fields are left out. For
            // example, {campaign_id=42} yields only {"#campaign_id":"42"}. campaign_name is stored
            // without conversion.
            trackProperties.put("#campaign_id", campaignId?.toString())
            val campaignSubId = data["campaign_sub_id"]
            trackProperties.put("#campaign_sub_id", campaignSubId?.toString())
            trackProperties.put("#campaign_name", data["campaign_name"])
            // Any failure, including one from the analytics call, is logged as a warning and
            // swallowed, so notification handling continues.
            AnalyseManager.getInstance().trackInternal(eventName, trackProperties)
        } catch (t: Throwable) {
            logW("PushHelper trackNotificationAction failed: $eventName")
        }
    }

    companion object {
        /**
         * A single shared instance, created on first access under a lock.
         */
        val instance: PushHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { PushHelper() }

        /**
         * A null intent is ignored. Exceptions from startActivity pass up to the callers, each of
         * which wraps the call in a try block.
         */
        private fun startActivitySafely(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            intent?.let{activity.startActivity(intent)}
        }
    }
}
