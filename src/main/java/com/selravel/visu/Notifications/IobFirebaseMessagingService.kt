/*
 * Handles incoming Firebase Cloud Messaging messages. It reads the user's device name from
 * settings and forwards any widget state update. If the message targets this device, it posts a
 * notification whose tap opens either an http(s) openUrl link or MainActivity with every data
 * entry as extras. Up to three action buttons broadcast to NotificationActionReceiver with the
 * notification id. The same data is then rebroadcast inside the app, and because all work runs in
 * one blocking block, the handler returns only after posting or skipping.
 */
package com.selravel.visu.Notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.selravel.visu.MainActivity
import com.selravel.visu.NotificationActionReceiver
import com.selravel.visu.R
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.widgets.pushStateToWidgets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

class IobFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        internal const val CHANNEL_ID = "fcm_default_channel"
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the event is logged; the token is neither stored nor sent anywhere in this method.
        Log.d("FCM", "New token received")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        Log.d("FCM", "onMessageReceived from=${message.from} data=${message.data}")

        // Blocks the calling thread until settings are read and the notification is posted or
        // skipped; return@runBlocking below ends the handler early.
        runBlocking(Dispatchers.IO) {
            val settingsManager = SettingsManager(applicationContext)
            // first() suspends until the settings flow emits once and takes that snapshot, so
            // later settings changes do not affect this message.
            val settings = settingsManager.userSettingsFlow.first()
            val usrDeviceName = settings.deviceName

            // widget-state push
            val targetObjectId = message.data["id"]
            val targetObjectValue = message.data["value"]
            // Runs before the device filter, so widgets update even when the notification is meant
            // for another device; id must be non-blank, value may be empty, and ack is true only
            // for the exact string "true".
            if (!targetObjectId.isNullOrBlank() && targetObjectValue != null) {
                val ack = message.data["ack"] == "true"
                pushStateToWidgets(applicationContext, targetObjectId, targetObjectValue, ack)
            }

            // Check whether "devices" is present in the data and whether this device (usrDeviceName) is included
            val devicesJson = message.data["devices"]
            // Absent, empty or unparseable lists show the notification everywhere; otherwise the
            // device name must match exactly, e.g. ["phone","tablet"] shows it on "tablet" but not
            // on "watch".
            if (!devicesJson.isNullOrEmpty()) {
                try {
                    val devices = Json.decodeFromString<List<String>>(devicesJson)
                    // If there are target devices and this device is not among them, exit
                    if (devices.isNotEmpty() && !devices.contains(usrDeviceName)) {
                        Log.d("FCM","Notification is NOT for this device")
                        return@runBlocking
                    } else {
                        Log.d("FCM","Notification is for this device: " + usrDeviceName)
                    }
                } catch (e: Exception) {
                    Log.e("FCM", "Error parsing the devices list: ${e.message}")
                    // If there is an error parsing, continue and show the notification
                }
            }

            Log.d("FCM", "Device name: " + usrDeviceName)

            val deepLink = message.data["openUrl"] ?: ""
            // 1. Prepare the Intent to open the App (for the main notification)
            val intent: Intent
            val pendingIntent: PendingIntent
            // An http or https openUrl becomes the tap target, opened as a VIEW intent in a new
            // task since a service has no activity task of its own; any other value falls through
            // to MainActivity.
            if( deepLink.isNotEmpty() && (deepLink.startsWith("http://") || deepLink.startsWith("https://"))) {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                pendingIntent = PendingIntent.getActivity(
                    applicationContext,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            else {
                // Standard intent to open the app
                intent  = Intent(applicationContext, MainActivity::class.java).apply {
                    // CLEAR_TOP with SINGLE_TOP hands this intent to an existing MainActivity
                    // instead of stacking a new one.
                    flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    // We pass the message data to the intent
                    message.data.forEach { (k, v) -> putExtra(k, v) }
                }
                // The request code follows the message, so a newer message keeps the extras of an
                // older notification.
                pendingIntent = PendingIntent.getActivity(
                    applicationContext,
                    message.messageId.hashCode(),
                    intent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }

            // 2. Extract notification data
            val title = message.data["title"]
                ?: message.notification?.title
                ?: applicationContext.getString(R.string.notification_default_title)
            val body = message.data["body"]
                ?: message.data["message"]
                ?: message.notification?.body
                ?: ""
            val actionsJson = message.data["actions"] ?: ""
            var bigText = ""
            // 3. Build the basic notification
            val builder = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent) // Tapping the notification opens the app

            // For an http(s) link the expanded text shows the URL under the body and an extra
            // button opens it; other non-empty values add nothing here but still reach
            // MainActivity as the openUrl extra.
            if (deepLink.isNotEmpty()) {
                if (deepLink.startsWith("http://") || deepLink.startsWith("https://")) {
                    bigText = body + "\n\n" + "🔗 " + deepLink
                    builder.setStyle(NotificationCompat.BigTextStyle().bigText(bigText))

                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    val linkIntent = PendingIntent.getActivity(
                        applicationContext, 1, intent,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                    builder.addAction(
                        android.R.drawable.ic_menu_view,
                        applicationContext.getString(R.string.notification_open_link),
                        linkIntent
                    )
                }
            }

            // 4. Handle dynamic action buttons
            val notificationId = message.messageId?.hashCode() ?: System.currentTimeMillis().toInt()
            // The id is the hash of messageId, or the current time in milliseconds truncated to
            // Int when there is none; posting again with the same id replaces the earlier
            // notification.
            if (actionsJson.isNotEmpty()) {
                try {
                    val actions = Json.decodeFromString<List<NotificationAction>>(actionsJson)
                    // Only the first three entries get buttons; if parsing fails the notification
                    // is posted without buttons and, since actionsJson was not empty, without
                    // auto-cancel.
                    actions.take(3).forEachIndexed { index, action -> // Max 3 action buttons
                        val actionIntent = Intent(applicationContext, NotificationActionReceiver::class.java).apply {
                            putExtra("identifier", action.identifier)
                            putExtra("buttonTitle", action.buttonTitle)
                            // Also pass the notificationId so the receiver knows which notification to cancel
                            putExtra("notificationId", notificationId)
                            Log.d("FCM", "Action intent created with notificationId: $notificationId")
                        }
                        // Request codes notificationId * 3 + index keep each button's
                        // PendingIntent separate within a notification, e.g. id 10 gives 30, 31
                        // and 32.
                        val actionPendingIntent = PendingIntent.getBroadcast(
                            applicationContext,
                            notificationId * 3 + index, // Unique request codes per notification and button
                            actionIntent,
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                        builder.addAction(android.R.drawable.ic_menu_send, action.buttonTitle, actionPendingIntent)
                    }
                } catch (e: Exception) {
                    Log.e("FCM", "Error parsing actions: ${e.message}")
                }
            } else {
                builder.setAutoCancel(true) // If there are no actions, dismiss the notification when tapped
            }

            // 5. Show the notification
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, builder.build())

            // setPackage limits delivery to this app's receivers; each data entry travels as a
            // string extra.
            val broadcastIntent = Intent("com.selravel.visu.FCM_MESSAGE").setPackage(packageName)
            message.data.forEach { (k, v) -> broadcastIntent.putExtra(k, v) }
            sendBroadcast(broadcastIntent)
        }
    }
}
