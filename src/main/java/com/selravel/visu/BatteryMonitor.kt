/*
 * Listens for battery broadcasts while the composable is in composition and reports each one as a
 * BatteryStatus. Each intent becomes a whole-number percentage plus a state code from
 * androidStatusToBatteryState. ACTION_BATTERY_CHANGED is a sticky broadcast, so registering also
 * delivers the current value right away. The receiver is re-registered only when the context
 * changes, and it is unregistered on dispose.
 */
package com.selravel.visu

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

@Composable
fun BatteryMonitor(
    onBatteryChanged: (BatteryStatus) -> Unit,
) {
    val context = LocalContext.current
    // rememberUpdatedState ensures the BroadcastReceiver always calls the latest
    // onBatteryChanged lambda without the DisposableEffect re-registering.
    val currentOnBatteryChanged by rememberUpdatedState(onBatteryChanged)

    DisposableEffect(context) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context?, intent: Intent?) {
                if (intent == null) return

                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
                // Level is scaled to 0..100 by scale, e.g. level 45 and scale 50 give 4500 / 50 =
                // 90. A missing or zero scale yields 0 rather than dividing by zero.
                val percentage = if (scale > 0) ((level * 100).toFloat() / scale).toInt() else 0

                val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                val batteryState = androidStatusToBatteryState(status)

                currentOnBatteryChanged(BatteryStatus(level = percentage, state = batteryState))
            }
        }

        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        context.registerReceiver(receiver, intentFilter)

        onDispose {
            context.unregisterReceiver(receiver)
        }
    }
}

/**
 * Maps platform status to codes: 0 for unknown or any other value (including a missing extra, -1),
 * 1 for discharging or not charging, 2 for charging, 3 for full.
 */
fun androidStatusToBatteryState(status: Int): Int =
    when (status) {
        BatteryManager.BATTERY_STATUS_UNKNOWN -> 0
        BatteryManager.BATTERY_STATUS_CHARGING -> 2
        BatteryManager.BATTERY_STATUS_DISCHARGING,
        BatteryManager.BATTERY_STATUS_NOT_CHARGING -> 1
        BatteryManager.BATTERY_STATUS_FULL -> 3
        else -> 0
    }
