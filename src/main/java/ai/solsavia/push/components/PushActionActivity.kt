/*
 * Relays a notification click: the activity reads the payload string and notification id from its
 * launching intent, hands them to PushHelper's click handler, and then closes itself. A missing
 * intent, an empty payload or any exception is logged, and the activity still finishes because
 * finish runs in the finally block.
 */
package ai.solsavia.push.components

import ai.solsavia.analyse.IgnoreTrackAppViewScreenAndAppClick
import ai.solsavia.code.PushHelper
import ai.solsavia.common.log.logI
import ai.solsavia.common.log.logW

import android.app.Activity
import android.os.Bundle

@IgnoreTrackAppViewScreenAndAppClick
class PushActionActivity : Activity() {
    private val tag = "PushActionActivity"
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            if (intent == null) {
                logW("$tag Notification click return, Intent is null")
                return
            }
            val payload = intent.getStringExtra(PAYLOAD_DATA)
            if (payload.isNullOrEmpty()) {
                logW("$tag Notification click return, Payload is null")
                return
            }
            // -1 is passed when the intent carries no notification id.
            val id = intent.getIntExtra(NOTIFICATION_ID, -1)
            PushHelper.instance.handleNotificationClick(this, id, payload)
            logI("$tag onCreate() : Completed execution")
        }catch (e:Exception){
            logW("$tag Notification click failed: ${e.message}")
        }finally {
            // This activity only relays the click, so it always closes itself
            finish()
        }
    }

    companion object {
        /**
         * These intent extra keys are shared with PushActionReceiver, which reads PAYLOAD_DATA as
         * well.
         */
        const val PAYLOAD_DATA = "payload_data"
        const val NOTIFICATION_ID = "notification_id"
    }
}
