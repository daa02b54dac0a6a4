package com.selravel.visu

import android.content.Context
import android.os.Build
import android.provider.Settings

object DeviceInfo {
    /**
     * The name the user gave the device, else manufacturer and model.
     */
    fun getDeviceNameSync(context: Context): String {
        val name = Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
        if (!name.isNullOrBlank()) return name
        return "${Build.MANUFACTURER} ${Build.MODEL}"
    }
}
