/*
 * Receives Firebase Cloud Messaging callbacks and hands them to EmPush. Incoming messages are
 * passed to EmPush.handleRemoteMessage only when EmPush.isEmPushMessage accepts them, and each new
 * token is registered under the FCM push type.
 */
package ai.solsavia.push.notification.fcm

import ai.solsavia.common.log.logD
import ai.solsavia.push.EmPush
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class EmFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        logD("FirebaseMessagingService onMessageReceived: ${message.data}")
        //如果不是我们的消息，不处理
        if (EmPush.isEmPushMessage(message)){
            EmPush.handleRemoteMessage(message)
        }
    }

    /**
     * Firebase calls this when it issues or rotates the device token, so registration can repeat.
     */
    override fun onNewToken(token: String) {
        logD("FirebaseMessagingService onNewToken: $token")

        //向EmPush注册FCM的pushToken
        EmPush.registerPushToken(token, EmPush.PushType.FCM)

    }
}
