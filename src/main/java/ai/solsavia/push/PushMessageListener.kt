package ai.solsavia.push

/**
 * Receives push notification events. Register through EmPush.registerMessageListener; PushHelper
 * calls every registered listener on the main thread. Override only the callbacks you need.
 */
open class PushMessageListener {

    /**
     * A notification was received and shown.
     */
    open fun onNotificationReceived(params: Map<String, *>) {}

    /**
     * The user clicked a notification.
     */
    open fun onNotificationClicked(params: Map<String, *>) {}

    /**
     * A clicked notification of type 0 carried custom data; params is that data parsed from JSON,
     * or null when it was not valid JSON.
     */
    open fun handleCustomAction(params: Map<String, *>?) {}

    /**
     * A notification went away; manually is true when it was removed by a click.
     */
    open fun onNotificationDismissed(params: Map<String, *>?, manually: Boolean) {}
}
