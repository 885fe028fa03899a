/*
 * Turns a push payload in JSON into notification fields. The constructor parses immediately.
 * Missing keys fall back to the defaults of the JSONObject opt methods, and a parse exception is
 * logged and leaves the values set so far.
 */
package ai.solsavia.code

import ai.solsavia.common.log.sLogW
import kotlin.random.Random
import org.json.JSONObject

internal class PushNotification(json: JSONObject) {
    var notificationId: Int = 0
    var channelId = "SolsaVia"
    var channelName = "General"
    var summary: String? = null
    var title: String? = null
    var alert: String? = null
    var largeIcon: String? = null
    var bigImage: String? = null
    var campaignId: Long? = null
    var expireTime: Long = 0

    init {
        parse(json)
    }

    fun parse(json: JSONObject) {
        try {
            // A random int plus the current millis, cut down to Int, gives an id that is unlikely
            // to repeat between notifications.
            notificationId = (Random.nextInt() + System.currentTimeMillis()).toInt()
            // optLong returns 0 for a missing key, so campaignId and expireTime become 0, never
            // null. Likewise optString makes a missing text field an empty string.
            campaignId = json.optLong("campaign_id")
            expireTime = json.optLong("campaign_expire")
            alert = json.optString("alert")
            title = json.optString("title")
            summary = json.optString("summary")
            // The channel falls back to "SolsaVia"/"General" only when the key is absent.
            channelId = json.optString("channel_id", "SolsaVia")
            channelName = json.optString("channel_name", "General")
            bigImage = json.optString("big_image")
            largeIcon = json.optString("large_icon")
        } catch (e: Throwable) {
            sLogW("PusNotification parse error: " + e.message)
        }
    }

}
