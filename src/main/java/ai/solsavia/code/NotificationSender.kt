/*
 * Turns a push payload string into a posted Android notification. sendNotification does quick null
 * checks on the caller's thread, then hands the rest to TaskExecutor: it parses the JSON into a
 * PushNotification, makes sure a channel exists and is not blocked, records the campaign and
 * reports the received data. It then builds the notification through createNotificationBuilder,
 * applyStyle and applyColor, and posts it under the payload's notification id. Tapping opens
 * PushActionActivity and dismissing broadcasts to PushActionReceiver, and both intents carry the
 * raw payload; the companion lazily creates the one shared instance.
 */
package ai.solsavia.code

import ai.solsavia.analyse.core.db.CampaignManager
import ai.solsavia.common.log.logD
import ai.solsavia.common.log.logW
import ai.solsavia.common.log.sLogW
import ai.solsavia.common.utils.ContextUtils
import ai.solsavia.common.utils.Utils
import ai.solsavia.push.components.PushActionActivity
import ai.solsavia.push.components.PushActionReceiver
import ai.solsavia.sdk.code.R

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.text.Html

import androidx.core.app.NotificationCompat

import kotlin.LazyThreadSafetyMode

import org.json.JSONObject

internal class NotificationSender {

    /**
     * Builds the base notification: tap and dismiss intents, HTML-rendered title, text and sub
     * text, auto-cancel, high priority and the default notification sound; sendNotification adds
     * the style, icons and color afterwards.
     */
    fun createNotificationBuilder(
        context: Context,
        emPayload: String,
        channelId: String,
        notification: PushNotification
    ): NotificationCompat.Builder {

        val notificationId = notification.notificationId
        val contentIntent = Intent(context, PushActionActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(PushActionActivity.PAYLOAD_DATA, emPayload)
            putExtra(PushActionActivity.NOTIFICATION_ID, notificationId)
        }

        // The request code is the current time in milliseconds cut to Int; extras don't count when
        // PendingIntents are matched, so a fresh code keeps this push's intent from updating an
        // earlier notification's.
        val contentPendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            contentIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE only exists from API 23, so older versions get
                // FLAG_UPDATE_CURRENT alone, which replaces the extras of an equal earlier
                // PendingIntent.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else PendingIntent.FLAG_UPDATE_CURRENT
        )

        val deleteIntent = Intent(context, PushActionReceiver::class.java).apply {
            putExtra(PushActionActivity.PAYLOAD_DATA, emPayload)
            action = "em_dismiss_action"
        }

        val deletePendingIntent = PendingIntent.getBroadcast(
            context,
            System.currentTimeMillis().toInt(),
            deleteIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From API 31 every PendingIntent must state its mutability, so FLAG_MUTABLE is
                // added there; FLAG_CANCEL_CURRENT drops any matching earlier PendingIntent before
                // making this one.
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
            } else PendingIntent.FLAG_CANCEL_CURRENT
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder = NotificationCompat.Builder(context, channelId)
        notification.title?.let {
            val title = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The mode argument exists from Android N; older versions only have the
                // one-argument form, and the same branch repeats for text and sub text.
                Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY)
            } else Html.fromHtml(it)
            builder.setContentTitle(title)
        }

        notification.alert?.let {
            val contentText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY)
            } else Html.fromHtml(it)
            builder.setContentText(contentText)
            builder.setTicker(contentText)
        }

        builder.setAutoCancel(true)
            .setContentIntent(contentPendingIntent)
            .setDeleteIntent(deletePendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(defaultSoundUri)

        val summaryText = notification.summary?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY)
            } else Html.fromHtml(it)
        }

        // Checked after HTML conversion, so a summary such as "<b></b>" that renders to nothing
        // sets no sub text.
        if (!summaryText.isNullOrEmpty()) {
            builder.setSubText(summaryText)
        }

        return builder
    }

    /**
     * Only a missing Context or a null payload is rejected on the calling thread; every other
     * check runs on the executor, where failures are logged and never reach the caller.
     */
    fun sendNotification(payload: String?) {
        val context = ContextUtils.getApplication()
        if (context == null) {
            sLogW("NotificationManager sendNotification failed: Context is null")
            return
        }

        if (payload == null) {
            sLogW("NotificationManager sendNotification return: Push payload is empty")
            return
        }

        val task = Runnable {
            try {
                // Catches the empty string, for example the "" that optString gives when the
                // payload key is missing.
                if (payload.isNullOrEmpty()) {
                    sLogW("NotificationManager sendNotification failed: EM data is null.")
                    return@Runnable
                }

                if (!NotificationHelper.areNotificationsEnabled()) {
                    sLogW("NotificationManager sendNotification failed: Notification permission not granted.")
                    return@Runnable
                }

                // Malformed JSON throws here and is handled by the outer Throwable catch; only the
                // PushNotification constructor's failures get their own log line.
                val payloadJson = JSONObject(payload)
                val notification = try {
                    PushNotification(payloadJson)
                } catch (e: Exception) {
                    logW("PushNotification create error: parse json failed: $payloadJson")
                    null
                }

                if (notification == null) {
                    sLogW("NotificationManager sendNotification failed: PushNotification is null.")
                    return@Runnable
                }

                // Falls back to channel "SolsaVia" named "General" when the payload gives none.
                var channelId = notification.channelId
                if (channelId.isNullOrEmpty()) {
                    channelId = "SolsaVia"
                }

                var channelName = notification.channelName
                if (channelName.isNullOrEmpty()) {
                    channelName = "General"
                }

                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                // From API 26 a channel is required before posting; creating one again with an
                // existing id keeps the user's importance and sound settings, so this runs on
                // every push.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationChannel(
                        channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT
                    )
                    val audioAttributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
                    channel.enableVibration(true)
                    channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes)
                    notificationManager.createNotificationChannel(channel)
                }

                // Verify that notifications and the target channel are enabled
                val notificationsEnabled = NotificationHelper.areNotificationsEnabled()
                        && if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    val channel = nm.getNotificationChannel(channelId)
                    // The user may have set the channel to IMPORTANCE_NONE, which blocks the post;
                    // a null channel is let through.
                    channel == null || channel.importance != NotificationManager.IMPORTANCE_NONE
                } else true

                if (!notificationsEnabled) {
                    sLogW("NotificationManager sendNotification failed: Notification Channel permission not granted.")
                    return@Runnable
                }

                // The campaign is recorded before the map check below, so it is inserted even when
                // that check ends the task.
                CampaignManager.getInstance()
                    .insert(notification.campaignId, notification.expireTime)

                val notificationData = Utils.json2Map(payloadJson)
                if (notificationData.isNullOrEmpty()) {
                    sLogW("NotificationManager sendNotification failed: Bundle is null.")
                    return@Runnable
                }

                // Received data is reported before building, so the report stands even if building
                // or posting then throws.
                PushHelper.instance.onNotificationReceived(notificationData)
                val notifyBuilder = createNotificationBuilder(context, payload, channelId, notification)

                applyStyle(notification, notifyBuilder)

                val largeIcon = NotificationHelper.getBitmapFromAssetsOrResourceName(notification.largeIcon)

                largeIcon?.let { icon -> notifyBuilder.setLargeIcon(icon) }

                try {
                    val smallIcon = ManifestInfo.instance.smallIconRes
                    // A manifest value of null or 0 means no icon was set, and any exception while
                    // reading it also falls back to the bundled icon; a notification cannot be
                    // posted without a small icon.
                    if (smallIcon != null && smallIcon != 0) {
                        notifyBuilder.setSmallIcon(smallIcon)
                    } else {
                        notifyBuilder.setSmallIcon(R.mipmap.em_notification_small_icon)
                    }
                } catch (e: Throwable) {
                    notifyBuilder.setSmallIcon(R.mipmap.em_notification_small_icon)
                }

                applyColor(context, notifyBuilder)

                // Posting with an id that is already showing replaces that notification instead of
                // adding a second one.
                notificationManager.notify(notification.notificationId, notifyBuilder.build())

                logD("NotificationManager notify Notification: ${notification.notificationId}")

            } catch (e: Throwable) {
                e.printStackTrace()
                ErrorLogger.appendAndLog(e, StringBuilder().append("NotificationManager create notification failed: "))
            }
        }

        TaskExecutor.executor.execute(task)
    }

    /**
     * Sets the expanded view. When the payload's image resolves to a bitmap, it uses a big picture
     * with the title and alert as its title and summary. Otherwise it uses big text, with the
     * alert as the body and the summary, if non-empty after HTML conversion, as the summary line.
     */
    fun applyStyle(notification: PushNotification, builder: NotificationCompat.Builder) {
        val bigPicture = NotificationHelper.getBitmapFromAssetsOrResourceName(notification.bigImage)
        if (bigPicture != null) {
            val style = NotificationCompat.BigPictureStyle().bigPicture(bigPicture)
                .setBigContentTitle(notification.title?.let { NotificationHelper.toHtmlText(it) })
                .setSummaryText(notification.alert?.let { NotificationHelper.toHtmlText(it) })
            builder.setStyle(style)
        } else {
            val bigTextStyle = NotificationCompat.BigTextStyle()
                .setBigContentTitle(notification.title?.let { NotificationHelper.toHtmlText(it) })
                .bigText(notification.alert?.let { NotificationHelper.toHtmlText(it) })

            val summaryText = notification.summary?.let { NotificationHelper.toHtmlText(it) }
            if (!summaryText.isNullOrEmpty()) {
                bigTextStyle.setSummaryText(summaryText)
            }
            builder.setStyle(bigTextStyle)
        }
    }

    fun applyColor(context: Context, builder: NotificationCompat.Builder) {
        val accentColor = ManifestInfo.instance.accentColor
        // A value of 0 counts as unset, so a configured color of 0 (fully transparent) falls back
        // to the accent color resource.
        if (accentColor != null && accentColor != 0) {
            builder.setColor(accentColor)
        } else {
            builder.setColor(
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    context.getColor(R.color.em_notification_accent_color)
                } else context.resources.getColor(R.color.em_notification_accent_color)
            )
        }
    }

    fun cancelNotification(id: Int) {
        // Does nothing when no Application can be found.
        val context = ContextUtils.getApplication() ?: return
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(id)
    }

    companion object {
        /**
         * SYNCHRONIZED makes concurrent first accesses share one instance.
         */
        private val instanceLazy: Lazy<NotificationSender> = lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            NotificationSender()
        }

        val instance: NotificationSender
            get() = instanceLazy.value
    }
}
