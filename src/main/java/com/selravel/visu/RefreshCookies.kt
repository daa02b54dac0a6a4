package com.selravel.visu

import android.util.Log
import androidx.compose.runtime.MutableState
import com.selravel.visu.settings.CloudType
import com.selravel.visu.settings.UserSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Executes the cookie refresh loop for the current connection mode.
 *
 * In local mode, refreshes local session cookies every [MainActivity.localCookieRefreshInterval] ms.
 * In cloud mode, refreshes cloud session cookies every [MainActivity.cloudCookieRefreshInterval] ms (only for Pro).
 *
 * @param settings The user settings holding the selected project.
 * @param isReady Observable readiness state.
 * @param isLocalCommunication Observable state indicating the current communication mode.
 */
suspend fun MainActivity.refreshCookies(
    settings: UserSettings,
    isReady: MutableState<Boolean>,
    isLocalCommunication: MutableState<Boolean>
) {
    // Readiness and mode are read only once. Later changes to either state do not switch or stop a
    // loop that is already running.
    if (isReady.value && isLocalCommunication.value) {
        while (true) {
            // The delay sits outside the try, so cancellation during the wait leaves the loop
            // instead of being logged.
            delay(localCookieRefreshInterval)

            try {
                // The project is looked up again on each pass. If the selected project is missing,
                // this throws, the catch logs it, and the loop retries after the next interval.
                val project = settings.projects[settings.selectedProject]!!
                val result = withContext(Dispatchers.IO) {
                    LocalLoginChecker(project.localUsername, project.localPassword, project.localUrl, this@refreshCookies).check()
                }
                if (result.valid) Log.d("CookieRefresh", "Local cookies refreshed successfully")
                else Log.w("CookieRefresh", "Cookie refresh failed")
            } catch (e: Exception) {
                Log.e("CookieRefresh", "Error refreshing cookies: ${e.message}")
            }
        }
    } else if(isReady.value && !isLocalCommunication.value) {
        // The cloud project is read once. With no selected project, or a cloud type other than
        // Pro, no refresh loop runs at all.
        val project = settings.projects[settings.selectedProject] ?: return
        if (project.cloudType != CloudType.PRO) return
        while (true) {
            delay(cloudCookieRefreshInterval)

            try {
                val result = checkLoginCloud(project.cloudUsername, project.cloudPassword)
                if (result.valid) Log.d("CookieRefresh", "Cloud cookies refreshed successfully")
                else Log.w("CookieRefresh", "Cookie refresh failed")
            } catch (e: Exception) {
                Log.e("CookieRefresh", "Error refreshing cookies: ${e.message}")
            }
        }
    }
}
