package com.selravel.visu

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.messaging.FirebaseMessaging
import com.selravel.visu.settings.AppType
import com.selravel.visu.settings.CloudType
import com.selravel.visu.settings.SettingsActivity
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.settings.UserSettings
import com.selravel.visu.settings.effectiveCloudUrl
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first

/**
 * On a configuration change this activity is recreated only when an orientation change meets the
 * project setting, so the settings are read fresh each time rather than cached here.
 */
class MainActivity : FragmentActivity() {

    internal lateinit var settingsManager: SettingsManager
    private var settingsActionShown = false
    private var currentOrientation = Configuration.ORIENTATION_UNDEFINED

    var currentUrl: String? = null
    var realCurrentUrl: String? = null

    // Local communication mode
    private var activityIsLocalCommunication: Boolean? = null

    // Cloud instance used as target for the alive state
    private var activityCloudInstance: String? = null

    /**
     * The settings are read with a local SettingsManager because the lateinit field is not yet set
     * this early. runBlocking is needed because the locale must be known before
     * super.attachBaseContext returns.
     */
    override fun attachBaseContext(newBase: Context) {
        val settingsManager = SettingsManager(newBase)
        val tag = runBlocking {
            getLanguage(settingsManager.loadSettings())
        }
        val locale = Locale.forLanguageTag(tag)
        Locale.setDefault(locale)
        val configuration = newBase.resources.configuration
        configuration.setLocale(locale)
        // Passing the wrapped context to super makes all resources of this activity resolve in the
        // chosen language.
        val updatedContext = newBase.createConfigurationContext(configuration)
        super.attachBaseContext(updatedContext)
    }

    /**
     * A stored locale always wins. Otherwise any device language other than de or ru falls back to
     * "en".
     */
    private fun getLanguage(settings: UserSettings): String {
        // Use the stored locale if set
        settings.locale?.let { return it.toStorageString() }

        // Default: map device language to supported languages
        val deviceLanguage = Locale.getDefault().language
        return when (deviceLanguage) {
            "de" -> "de"
            "ru" -> "ru"
            else -> "en"
        }
    }

    // Activity Result API: Settings activity
    private val settingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                recreate()
            }
        }

    fun openSettings() {
        currentUrl = ""
        realCurrentUrl = ""
        settingsActionShown = true
        val intent = Intent(this, SettingsActivity::class.java)
        settingsLauncher.launch(intent)
    }

    /** Builds the path of the selected app; the optional VIS project name is appended as query. */
    private fun getAppUrl(
        appType: AppType,
        visProjectName: String?,
        appPostfix: String,
        darkMode: Boolean = false
    ): String {
        // The project name is appended only for VIS and the vis-2 fallback. For example, "main"
        // with postfix "#a" gives "/vis/index.html?main#a".
        val projectQuery = if (!visProjectName.isNullOrEmpty()) "?$visProjectName" else ""
        return when (appType) {
            AppType.LOVELACE -> "/lovelace/index.html$appPostfix"
            AppType.JARVIS -> "/jarvis/$appPostfix"
            // DEVICES already carries a query, so the postfix follows the theme parameter.
            // darkMode affects no other app type.
            AppType.DEVICES -> "/devices/index.html?theme=${if (darkMode) "dark" else "light"}$appPostfix"
            AppType.VIS -> "/vis/index.html$projectQuery$appPostfix"
            AppType.HABPANEL -> "/habpanel/index.html$appPostfix"
            AppType.IQONTROL -> "/iqontrol/index.html$appPostfix"
            AppType.MATERIAL -> "/material/index.html$appPostfix"
            else -> "/vis-2/index.html$projectQuery$appPostfix"
        }
    }

    // Method to send alive signal using writeState
    suspend fun sendAlive(): Unit = withContext(Dispatchers.IO) {
        // The field is read once into a local so a concurrent change cannot switch the target
        // partway through the call.
        val cloudInstance = activityCloudInstance
        if (cloudInstance.isNullOrEmpty()) return@withContext

        try {
            val settings = settingsManager.userSettingsFlow.first()
            val project = settings.projects[settings.selectedProject] ?: return@withContext

            // A null mode counts as cloud, not local.
            val isLocal = activityIsLocalCommunication == true

            if (isLocal) {
                writeState(
                    fixLocalUrl(project.localUrl),
                    project.localUsername ?: "",
                    project.localPassword ?: "",
                    cloudInstance,
                    settings.deviceName,
                    "alive",
                    "true"
                )
            } else {
                val url = project.effectiveCloudUrl()
                val username = project.cloudUsername
                val password = project.cloudPassword
                writeState(
                    url,
                    username,
                    password,
                    cloudInstance,
                    settings.deviceName,
                    "alive",
                    "true"
                )
            }
        } catch (e: Exception) {
            // Failures are only logged, so a caller never sees an exception from this method.
            Log.e("sendAlive", "Error sending alive: ${e.message}")
        }
    }

    suspend fun performStartupChecks(isLocalWlan: Boolean, settings: UserSettings): StartupResult =
        withContext(Dispatchers.IO) {
            StartupChecks.startupChecks(isLocalWlan, this@MainActivity, settings)
        }

    /**
     * Configuration change handler that reads the current settings before reloading.
     *
     * On an orientation change the activity is only recreated if the selected project
     * has othersReloadOrientation enabled; otherwise the change is ignored.
     * Settings are loaded synchronously via runBlocking.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // currentOrientation starts as ORIENTATION_UNDEFINED, so the first real orientation always
        // counts as a change.
        val orientationChanged = newConfig.orientation != currentOrientation
        if (orientationChanged) {
            currentOrientation = newConfig.orientation
            val settings = runBlocking { settingsManager.userSettingsFlow.first() }
            // Without a selected project, no reload happens.
            val needToReload = settings.projects[settings.selectedProject]?.othersReloadOrientation ?: false
            if (needToReload) recreate()
        }
    }

    private fun subscribeFcmTopic(settings: UserSettings) {
        val project = settings.projects[settings.selectedProject]

        if (project == null) {
            Log.w("FCM", "subscribeFcmTopic: no selected project (${settings.selectedProject})")
            return
        }
        if (project.cloudType != CloudType.PRO) {
            Log.w("FCM", "subscribeFcmTopic: cloudType is ${project.cloudType}, must be PRO")
            return
        }
        val cloudUsername = project.cloudUsername
        val cloudPassword = project.cloudPassword
        if (cloudUsername.isEmpty() || cloudPassword.isEmpty()) {
            Log.w("FCM", "subscribeFcmTopic: empty credentials (user='${cloudUsername}' pw.len=${cloudPassword.length})")
            return
        }

        Log.d("FCM", "subscribeFcmTopic: requesting subscribe for user='$cloudUsername'")

        lifecycleScope.launch {
            val cached =
                settingsManager.getCachedCredentialCheck(cloudUsername, cloudPassword)
            // 15 min = 900000 ms.
            val cacheExpiryMs = 15 * 60 * 1000L
            val valid: Boolean
            // Use a cached positive check while it is fresh, otherwise check again and cache the result
            if (cached != null && cached.isValid && System.currentTimeMillis() - cached.timestamp < cacheExpiryMs) {
                valid = true
            } else {
                valid = checkCloudCredentials(cloudUsername, cloudPassword)
                settingsManager.cacheCredentialCheck(cloudUsername, cloudPassword, valid)
            }
            if (valid) {
                // FCM topic names allow only these characters. Others become "_", so "a@b" gives
                // "a_b".
                val safeTopic = cloudUsername.replace(Regex("[^a-zA-Z0-9-_.~%]"), "_")
                FirebaseMessaging.getInstance().subscribeToTopic(safeTopic)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            Log.d("FCM", "Subscribed to topic: $safeTopic")
                        } else {
                            Log.e("FCM", "Topic subscription failed", task.exception)
                        }
                    }
            } else {
                Log.w("FCM", "Invalid cloud credentials, skipping topic subscription")
            }
        }
    }

}
