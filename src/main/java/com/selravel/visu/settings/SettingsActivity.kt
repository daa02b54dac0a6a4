package com.selravel.visu.settings

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import androidx.activity.compose.setContent
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.rememberCoroutineScope
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.selravel.visu.R
import com.selravel.visu.ui.theme.SelraVelVisuTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.Locale

/**
 * BiometricPrompt's constructor takes a FragmentActivity, so this class cannot extend a plain
 * ComponentActivity.
 */
class SettingsActivity : FragmentActivity() { // Наследуем от FragmentActivity

    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    /**
     * The locale must be applied here, before any resources are loaded. This method is
     * synchronous, so the stored setting is read with runBlocking. A null locale falls back to the
     * system language.
     */
    override fun attachBaseContext(newBase: Context) {
        val tempSettingsManager = SettingsManager(newBase)
        val localeCode = runBlocking { tempSettingsManager.userSettingsFlow.first().locale }
        val lang = when (localeCode) {
            Languages.DE -> "de"
            Languages.EN -> "en"
            Languages.RU -> "ru"
            null -> Locale.getDefault().language
        }
        val locale = Locale.forLanguageTag(lang)
        Locale.setDefault(locale)
        val config = newBase.resources.configuration
        config.setLocale(locale)
        // Strings resolve in the chosen language only through this wrapped context.
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    private fun getAppVersion(): String {
        return try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            pInfo.versionName ?: "?"
        } catch (e: Exception) {
            "?"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val settingsManager = SettingsManager(applicationContext)

        checkBiometricsAvailable(this)
        if (hasBiometrics) {
            setupBiometricPrompt()
        }

        val initialSettings = runBlocking { settingsManager.userSettingsFlow.first() }

        // When protected, no UI is built until authentication succeeds, so the window stays empty
        // while the prompt is shown.
        if (initialSettings.protectSettings && hasBiometrics) {
            authenticateForSettings()
        } else {
            initializeUI(settingsManager, initialSettings, getAppVersion())
        }
    }

    private fun setupBiometricPrompt() {
        biometricPrompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    when (errorCode) {
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                            // Если пользователь отменил запрос, просто закрываем Activity
                            finish()
                        }
                        else -> {
                            // Для всех других ошибок просто перезапускаем проверку.
                            Log.w("Biometric", "Authentication error: $errString")
                            // Any other error shows the prompt again. Here only cancel or the
                            // negative button closes the activity.
                            authenticateForSettings()
                        }
                    }
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    Log.i("Biometric", "Successfully authenticated")
                    val settingsManager = SettingsManager(applicationContext)
                    // Settings are read again after authentication, when the UI is first built.
                    val initialSettings = runBlocking { settingsManager.userSettingsFlow.first() }
                    initializeUI(settingsManager, initialSettings, getAppVersion())
                }

                // A rejected biometric keeps the prompt open for another try, so nothing else is
                // done.
                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Log.w("Biometric", "Authentication failed, try again")
                }
            })

        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.biometric_login_title))
            .setSubtitle(getString(R.string.biometric_login_subtitle))
            .setNegativeButtonText(getString(android.R.string.cancel))
            .build()
    }

    /**
     * The prompt fields are lateinit and set only when hasBiometrics is true, so call this only in
     * that case.
     */
    private fun authenticateForSettings() {
        biometricPrompt.authenticate(promptInfo)
    }

    private fun initializeUI(
        settingsManager: SettingsManager,
        initialSettings: UserSettings,
        versionName: String
    ) {
        setContent {
            val scope = rememberCoroutineScope()

            SelraVelVisuTheme(darkTheme = initialSettings.darkMode) {
                SettingsScreen(
                    settings = initialSettings,
                    appVersionName = versionName,
                    onDismiss = { finish() },
                    onSettingsSave = { updatedSettings, doNotClose ->
                        scope.launch {
                            // Settings are saved before shortcuts are synced and RESULT_OK is
                            // returned.
                            settingsManager.saveAllSettings(updatedSettings)
                            syncProjectShortcuts(this@SettingsActivity, updatedSettings)
                            // doNotClose is nullable, and null counts as close.
                            if (doNotClose != true) { // Проверяем, что значение не true
                                setResult(RESULT_OK)
                                finish()
                            }
                        }
                    }
                )
            }
        }
    }
}
