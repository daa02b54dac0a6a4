/*
 * Chooses at startup between a cloud check and a local login for the selected project and turns
 * the outcome into a StartupResult. Cloud is tried first unless the device is on the local WLAN
 * and a local setup is possible; if the cloud is not possible either, local login is the fallback.
 * A cloud check runs the license check first and the login check only after it passes, while a
 * custom cloud skips both. Any exception is logged and mapped to a generic error result.
 */
package com.selravel.visu

import android.util.Log
import com.selravel.visu.settings.CloudType
import com.selravel.visu.settings.UserSettings

suspend fun runStartupChecks(
    isLocalWlan: Boolean,
    activity: MainActivity,
    settings: UserSettings
): StartupResult {
    try {
        // The local-only branch runs only when both conditions hold: on the local WLAN and a local
        // setup is possible.
        if (!isLocalWlan || !activity.isLocalPossible(settings)) {
            // Cloud zuerst
            if (activity.isCloudPossible(settings)) {
                // If selectedProject has no entry, `!!` throws a NullPointerException, which the
                // catch below turns into the "Startup error" result.
                if (settings.projects[settings.selectedProject]!!.cloudType == CloudType.CUSTOM) {
                    // Custom cloud: no license or login check
                    return StartupResult(true, true, null, false, null)
                }
                val username = settings.projects[settings.selectedProject]!!.cloudUsername
                val password = settings.projects[settings.selectedProject]!!.cloudPassword
                // The login is checked only after the license check passes, so a bad license never
                // reaches checkLoginCloud.
                val licenseCheck = checkCloudConnection(username, password)
                if (licenseCheck.valid) {
                    val loginValid = activity.checkLoginCloud(username, password)
                    if (loginValid.valid) {
                        return StartupResult(true, true, null, false, null)
                    } else {
                        return StartupResult(false, true, "Login failed", false, true)
                    }
                } else {
                    return StartupResult(
                        false,
                        false,
                        licenseCheck.error ?: "No valid license found",
                        false,
                        true
                    )
                }
            } else if (activity.isLocalPossible(settings)) {
                // Local login
                val url = settings.projects[settings.selectedProject]!!.localUrl
                val user = settings.projects[settings.selectedProject]!!.localUsername
                val pass = settings.projects[settings.selectedProject]!!.localPassword
                val loginResult = LocalLoginChecker(user, pass, url, activity).check()
                // isInvalidLogin is checked before valid, so it wins and yields "Invalid login"
                // rather than "Login failed".
                if (loginResult.isInvalidLogin) {
                    return StartupResult(false, null, "Invalid login", true, true)
                }
                if (loginResult.valid) {
                    return StartupResult(true, null, null, true, null)
                } else {
                    return StartupResult(false, null, "Login failed", true, null)
                }
            } else {
                // This result is returned when neither cloud nor local is possible.
                return StartupResult(false, null, "No settings found", true, true)
            }
        } else {
            // Local login
            val url = settings.projects[settings.selectedProject]!!.localUrl
            val user = settings.projects[settings.selectedProject]!!.localUsername
            val pass = settings.projects[settings.selectedProject]!!.localPassword
            val loginResult = LocalLoginChecker(user, pass, url, activity).check()
            if (loginResult.isInvalidLogin) {
                return StartupResult(false, null, "Invalid login", true, true)
            }
            if (loginResult.valid) {
                return StartupResult(true, null, null, true, null)
            } else {
                return StartupResult(false, null, "Login failed", true, null)
            }
        }
    } catch (e: Exception) {
        // Only the exception message is logged; the caller receives a fixed text.
        Log.e("Startup", "Startup error: ${e.message}")
        return StartupResult(false, null, "Startup error", null, null)
    }
}
