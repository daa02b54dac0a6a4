/*
 * Keeps app settings, a credential-check cache and auth tokens in three separate Preferences
 * DataStores, declared as Context extensions. The user settings are stored as one JSON string
 * under a single key. userSettingsFlow decodes that string on every emission and fills in a
 * "default" project and the device name when they are missing, and saveAllSettings writes the
 * whole object back. The credential cache holds one username, the check result, a timestamp and a
 * password hash. Tokens are read as a single snapshot and returned only as a complete pair.
 */
package com.selravel.visu.settings

import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.selravel.visu.DeviceInfo
import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Each delegate gives one DataStore per file name, so settings, cached credential checks and
 * tokens live in separate files and clearing one never touches the others.
 */
val Context.dataStore by preferencesDataStore(name = "settings")
val Context.credentialCacheStore by preferencesDataStore(name = "credential_cache")
val Context.tokensStore by preferencesDataStore(name = "tokens")

/**
 * SHA-256 of the password as lowercase hex, so the credential cache never holds the password.
 */
fun hashPassword(password: String): String =
    MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

class SettingsManager(private val context: Context) {

    companion object {
        val SETTINGS_KEY = stringPreferencesKey("settings")

        // Key-Konstanten
        private val CACHE_USERNAME_KEY = stringPreferencesKey("cached_username")
        private val CACHE_PASSWORD_HASH_KEY = stringPreferencesKey("cached_password_hash")
        private val CACHE_IS_VALID_KEY = booleanPreferencesKey("cached_is_valid")
        private val CACHE_TIMESTAMP_KEY = longPreferencesKey("cached_timestamp")

        private val REFRESH_TOKEN_KEY = stringPreferencesKey("refresh_token")
        private val ACCESS_TOKEN_KEY = stringPreferencesKey("access_token")

        /**
         * ignoreUnknownKeys lets stored JSON that has fields missing from UserSettings still
         * decode, and encodeDefaults writes fields even when they equal their defaults.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    }

    val userSettingsFlow: Flow<UserSettings> =
        context.dataStore.data.map { prefs ->
            val raw = prefs[SETTINGS_KEY]

            // An empty object is treated like no data. For example, " {} " trims to "{}" and
            // yields fresh settings holding only the "default" project.
            if (raw.isNullOrBlank() || raw.trim() == "{}") {
                // Standard mit Default-Projekt
                UserSettings(
                    projects = mapOf(
                        "default" to Project()   // Standardprojekt hinzufügen
                    ),
                    deviceName = DeviceInfo.getDeviceNameSync(context)
                )
            } else {
                // Any decode failure falls back to the same defaults instead of failing the flow,
                // so collectors keep receiving values. The stored string itself is left unchanged
                // here.
                try {
                    var loaded = json.decodeFromString(UserSettings.serializer(), raw)

                    // Migration: falls kein default-Projekt da ist, ergänzen
                    if (!loaded.projects.containsKey("default")) {
                        loaded = loaded.copy(
                            projects = loaded.projects + ("default" to Project())
                        )
                    }

                    if (loaded.deviceName.isEmpty()) {
                        loaded = loaded.copy(deviceName = DeviceInfo.getDeviceNameSync(context))
                    }

                    loaded
                } catch (e: Exception) {
                    Log.e("SettingsManager", "Error parsing settings: ${e.message}")
                    UserSettings(
                        projects = mapOf("default" to Project()),
                        deviceName = DeviceInfo.getDeviceNameSync(context)
                    )
                }
            }
        }

    /**
     * Overwrites the single cached entry, so only the last checked username is kept. The timestamp
     * is wall-clock milliseconds at write time, and nothing here checks its age.
     */
    suspend fun cacheCredentialCheck(username: String, password: String, isValid: Boolean) {
        context.credentialCacheStore.edit { preferences ->
            // Username cachen
            preferences[CACHE_USERNAME_KEY] = username
            // Validierungsergebnis cachen
            preferences[CACHE_IS_VALID_KEY] = isValid
            // Timestamp cachen
            preferences[CACHE_TIMESTAMP_KEY] = System.currentTimeMillis()

            // Nur den Hash des Passworts cachen
            preferences[CACHE_PASSWORD_HASH_KEY] = hashPassword(password)
        }
    }

    /**
     * Reads one snapshot and returns null if either token is absent or empty. Note that Tokens
     * takes the access token first.
     */
    suspend fun getTokens(): Tokens? {
        val preferences = context.tokensStore.data.first()
        val refreshToken = preferences[REFRESH_TOKEN_KEY]?: return null
        val accessToken = preferences[ACCESS_TOKEN_KEY] ?: return null
        if (refreshToken.isEmpty() || accessToken.isEmpty()) return null
        return Tokens(accessToken, refreshToken)
    }

    /**
     * The refresh token is the first parameter here, the reverse of the Tokens constructor order.
     * Both keys are set in one edit, so they are stored together.
     */
    suspend fun saveTokens(refreshToken: String, accessToken: String) {
        context.tokensStore.edit { preferences ->
            preferences[REFRESH_TOKEN_KEY] = refreshToken
            preferences[ACCESS_TOKEN_KEY] = accessToken
        }
    }

    /**
     * Returns the cache only when every field exists and both the username and the SHA-256 of the
     * given password match. A cache written for one user, queried for another, gives null even if
     * it was marked valid.
     */
    suspend fun getCachedCredentialCheck(username: String, cloudPassword: String): CredentialCache? {
        val preferences = context.credentialCacheStore.data.first()

        val cachedUsername = preferences[CACHE_USERNAME_KEY] ?: return null
        val isValid = preferences[CACHE_IS_VALID_KEY] ?: return null
        val timestamp = preferences[CACHE_TIMESTAMP_KEY] ?: return null

        val cachedPasswordHash = preferences[CACHE_PASSWORD_HASH_KEY] ?: return null
        val hashedPassword = hashPassword(cloudPassword)

        if (cachedUsername == username && cachedPasswordHash == hashedPassword) {
            return CredentialCache(cachedUsername, isValid, timestamp)
        }
        return null
    }

    /**
     * Removes every key in the credential cache file, so the next lookup returns null.
     */
    suspend fun clearCredentialCache() {
        context.credentialCacheStore.edit { preferences ->
            preferences.clear()
        }
    }

    /**
     * Replaces the whole stored JSON. The given settings are not merged with what was stored
     * before.
     */
    suspend fun saveAllSettings(settings: UserSettings) {
        context.dataStore.edit { prefs ->
            val jsonString = Json.encodeToString(settings)
            prefs[SETTINGS_KEY] = jsonString
        }
    }
}
