/*
 * Receives a tap on a notification button and sends it again as an in-app NOTIFICATION_ACTION
 * broadcast that carries the identifier and notification id and is limited to this package.
 */
package com.selravel.visu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class NotificationActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) return

        // A tap without an identifier is dropped; buttonTitle is only logged and is not forwarded.
        val identifier = intent.getStringExtra("identifier") ?: return
        val buttonTitle = intent.getStringExtra("buttonTitle") ?: ""
        // Becomes -1 when the extra is absent, and that value is passed on as it is.
        val notificationId = intent.getIntExtra("notificationId", -1)

        Log.d("FCM", "Action clicked: $buttonTitle (ID: $identifier)")

        // Rebroadcast with package restriction
        val actionIntent = Intent("com.selravel.visu.NOTIFICATION_ACTION").apply {
            putExtra("identifier", identifier)
            putExtra("notificationId", notificationId)
            setPackage(context.packageName) // Restrict to own app
        }
        context.sendBroadcast(actionIntent)
    }
}
