/*
 * Handles broadcasts from notification actions: for em_dismiss_action, the payload string extra is
 * converted to a map and reported to PushHelper as a dismissed notification.
 */
package ai.solsavia.push.components

import ai.solsavia.code.PushHelper
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.utils.Utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class PushActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        logD("PushActionReceiver Notification onReceive action: $action")
        val payload = intent.getStringExtra(PushActionActivity.PAYLOAD_DATA)
        // The payload is checked before the action, so any broadcast without one returns early,
        // whatever its action.
        if (payload == null) {
            logW("PushActionReceiver Notification dismiss return, Payload is null")
            return
        }
        // Any other action is only logged.
        if (action == "em_dismiss_action") {
            dismissNotification(payload)
        }
    }

    private fun dismissNotification(payload: String) {
        val messageBean = Utils.string2Map(payload)
        PushHelper.instance.onNotificationDismissed(messageBean, false)
    }

}
