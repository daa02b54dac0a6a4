/*
 * Broadcast receiver that only logs the intent's "body" string extra; a null intent or a missing
 * extra is logged as null.
 */
package com.selravel.visu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class FcmMessageReceiver internal constructor() : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val body = intent?.getStringExtra("body")
        Log.d("FCM", "Received FCM message: $body")
    }
}
