/*
 * Robolectric tests of SettingsManager against the application's DataStores: user settings written
 * through the manager and raw JSON written under its key are read back through userSettingsFlow,
 * credential checks are cached by user and password hash, and tokens are read only as a pair. All
 * three stores hang off the same application context the manager uses, so the @Before step clears
 * them to keep one test's data out of the next. The helpers block on coroutines so plain JUnit
 * methods can assert on the first emitted settings.
 */
package com.selravel.visu.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.selravel.visu.DeviceInfo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsManagerTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * Built over the same context whose dataStore, credentialCacheStore and tokensStore extensions
     * the test edits, so direct writes here are what the manager reads.
     */
    private val manager = SettingsManager(app)

    @Before fun clearStores() = runBlocking {
        app.dataStore.edit { it.clear() }
        app.credentialCacheStore.edit { it.clear() }
        app.tokensStore.edit { it.clear() }
        // edit returns the Preferences, so without this the @Before method would not return Unit,
        // and JUnit 4 rejects non-void @Before methods.
        Unit
    }

    /**
     * Writes the string under the manager's own key, skipping serialization, so partial or
     * malformed JSON can be fed to the reader.
     */
    private fun storeRaw(raw: String) = runBlocking { app.dataStore.edit { it[SettingsManager.SETTINGS_KEY] = raw }; Unit }

    /**
     * The first emission is the settings as currently stored, which lets each test read
     * synchronously.
     */
    private fun read() = runBlocking { manager.userSettingsFlow.first() }

    /**
     * A round trip through saveAllSettings must yield an equal UserSettings, including a second
     * project, the selected project, dark mode, locale and device name.
     */
    @Test fun savedSettingsReadBack() = runBlocking {
        val settings = UserSettings(
            projects = mapOf(
                "default" to Project(localUrl = "home.lan", appType = AppType.LOVELACE),
                "flat" to Project(cloudType = CloudType.CUSTOM, cloudUrl = "https://flat.example", othersOrientation = Orientation.LANDSCAPE_LEFT),
            ),
            selectedProject = "flat", darkMode = true, locale = Languages.DE, deviceName = "Tab 1",
        )
        manager.saveAllSettings(settings)
        assertEquals(settings, read())
    }

    @Test fun emptyOrBrokenStoreGivesDefaultsWithDefaultProject() {
        // The fallback is one "default" Project() plus the device name that DeviceInfo reports for
        // this context.
        val defaults = UserSettings(projects = mapOf("default" to Project()), deviceName = DeviceInfo.getDeviceNameSync(app))
        assertEquals(defaults, read())
        storeRaw("{}")
        assertEquals(defaults, read())
        // Truncated JSON must not throw out of the flow; it gives the same defaults as an empty
        // store or "{}".
        storeRaw("{\"projects\": [broken")
        assertEquals(defaults, read())
        // Guards against the equality passing only because both sides carry a blank device name.
        assertTrue(defaults.deviceName.isNotBlank())
    }

    @Test fun defaultProjectAddedWhenMissingAndUnknownKeysIgnored() {
        // "unknownKey" inside a project and "legacy" at the top level are unknown fields that must
        // be skipped, and "default" is absent and must be added.
        storeRaw("""{"projects":{"p":{"localUrl":"home.lan","unknownKey":1}},"selectedProject":"p","deviceName":"Tab 1","legacy":true}""")
        val s = read()
        assertEquals(setOf("p", "default"), s.projects.keys)
        assertEquals("home.lan", s.projects["p"]!!.localUrl)
        // The added "default" is a plain Project(), not a copy of "p".
        assertEquals(Project(), s.projects["default"])
        assertEquals("Tab 1", s.deviceName)
    }

    @Test fun credentialCacheMatchesUserAndPasswordHashOnly() = runBlocking {
        val before = System.currentTimeMillis()
        manager.cacheCredentialCheck("pro@example.com", "secret", true)
        val hit = manager.getCachedCredentialCheck("pro@example.com", "secret")!!
        assertTrue(hit.isValid)
        assertTrue(hit.timestamp >= before)
        // A matching user with a different password misses and gives null rather than an invalid
        // entry.
        assertNull(manager.getCachedCredentialCheck("pro@example.com", "other"))
        assertNull(manager.getCachedCredentialCheck("someone@example.com", "secret"))
        // Only the hash is stored, never the password.
        val stored = app.credentialCacheStore.data.first().asMap().values.map { it.toString() }
        assertFalse(stored.contains("secret"))
        // The stored value must equal hashPassword of the password, so the cache can be matched
        // without keeping the password.
        assertTrue(stored.contains(hashPassword("secret")))
        // Caching again for the same user and password replaces the earlier result.
        manager.cacheCredentialCheck("pro@example.com", "secret", false)
        assertFalse(manager.getCachedCredentialCheck("pro@example.com", "secret")!!.isValid)
        manager.clearCredentialCache()
        assertNull(manager.getCachedCredentialCheck("pro@example.com", "secret"))
    }

    @Test fun tokensNeedBothValues() = runBlocking {
        assertNull(manager.getTokens())
        // saveTokens takes the refresh token first and the access token second; Tokens names them
        // the other way round.
        manager.saveTokens("refresh-1", "access-1")
        assertEquals(Tokens(accessToken = "access-1", refreshToken = "refresh-1"), manager.getTokens())
        // A blank refresh token is enough to make getTokens report no tokens.
        manager.saveTokens("", "access-2")
        assertNull(manager.getTokens())
        // With only the access token left in the store, getTokens still gives null.
        app.tokensStore.edit { it.remove(stringPreferencesKey("refresh_token")) }
        assertNull(manager.getTokens())
    }
}
