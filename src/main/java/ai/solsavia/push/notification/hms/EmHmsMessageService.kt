/*
 * Receives Huawei Mobile Services push callbacks and hands them to EmPush, the same way the
 * Firebase service does. Messages and tokens arrive nullable here and are passed to EmPush
 * unchanged. Tokens from either onNewToken overload are registered under the HMS push type.
 */
package ai.solsavia.push.notification.hms

import ai.solsavia.common.log.logD
import ai.solsavia.push.EmPush
import android.os.Bundle
import com.huawei.hms.push.HmsMessageService
import com.huawei.hms.push.RemoteMessage

class EmHmsMessageService : HmsMessageService() {

    override fun onMessageReceived(message: RemoteMessage?) {
        // The safe call logs "null" rather than throwing when no message is delivered.
        logD("HmsMessageService onMessageReceived: ${message?.data}")
        //如果不是我们的消息，不处理
        if (EmPush.isEmPushMessage(message)){
            EmPush.handleRemoteMessage(message)
        }
    }

    override fun onNewToken(token: String?) {
        logD("HmsMessageService onNewToken : $token")

        //向EmPush注册HMS的pushToken
        EmPush.registerPushToken(token, EmPush.PushType.HMS)

    }

    /**
     * The bundle is ignored, so this behaves exactly like the single-argument overload.
     */
    override fun onNewToken(token: String?, bundle: Bundle?) {
        //The device token can be received through either onNewToken overload.
        logD("HmsMessageService onNewToken : $token")

        //向EmPush注册HMS的pushToken
        EmPush.registerPushToken(token, EmPush.PushType.HMS)
    }

}
