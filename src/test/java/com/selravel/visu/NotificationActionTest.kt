/*
 * Tests two paths against the relay. The first is an action button's answer, sent as JSON to the
 * push host's /visu with a bearer token that is fetched by login, reused or refreshed as needed.
 * The second is the PRO topic subscription, which is skipped when the cached credential check
 * fails. resetRelay clears the relay, the token store and the credential cache before each test,
 * so no token exists until a test saves or fetches one. Some tests launch MainActivity through
 * MainScreenTestBase. Others call SendData directly with tokens saved through SettingsManager. The
 * relay's recorded requests show which token endpoint was used.
 */
package com.selravel.visu

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.datastore.preferences.core.edit
import com.selravel.visu.Notifications.SendData
import com.selravel.visu.settings.Project
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.settings.credentialCacheStore
import com.selravel.visu.settings.tokensStore
import com.selravel.visu.stubs.RelayStubs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** N3/N4: an action button's answer through MainActivity to the relay, and the PRO topic subscription. */
@RunWith(RobolectricTestRunner::class)
class NotificationActionTest : MainScreenTestBase() {
    private val relay = RelayStubs.startAll()
    private val user = "pro@example.com"
    /**
     * Copies the project that local gives, adding the cloud user and password of the account that
     * resetRelay adds to the relay.
     */
    private val pro get() = local({ p -> p.copy(cloudUsername = user, cloudPassword = "secret") })
    /**
     * The answer "close" for the device "Tab 1". The relay records it as ActionResponse(user, "Tab
     * 1", "close").
     */
    private val body = """{"devices":{"Tab 1":{"actionResponse":"close"}}}"""
    /**
     * In seconds, the same unit as the expiry passed to makeToken.
     */
    private fun now() = System.currentTimeMillis() / 1000

    @Before fun resetRelay() = runBlocking {
        relay.reset()
        relay.addAccount(user, "secret")
        app.tokensStore.edit { it.clear() }
        app.credentialCacheStore.edit { it.clear() }
        // runBlocking returns the value of its last expression. Unit makes the @Before method
        // return Unit, which JUnit needs for a void method.
        Unit
    }

    @Test fun tappedActionSendsTheResponseWithAFreshToken() {
        launch("default" to pro)
        val manager = app.getSystemService(NotificationManager::class.java)
        // Posted under id 7, so the test can check that handling the action removes this
        // notification.
        manager.notify(7, Notification.Builder(app, "fcm_default_channel").setSmallIcon(R.mipmap.ic_launcher).build())

        // The receiver is called directly with the identifier and notification id extras that a
        // button's intent carries.
        NotificationActionReceiver().onReceive(app, Intent().putExtra("identifier", "close").putExtra("notificationId", 7))
        // The answer is sent asynchronously, so the test waits until the relay has recorded it.
        waitUntil { relay.actionResponses().isNotEmpty() }

        assertEquals(listOf(RelayStubs.ActionResponse(user, "Tab 1", "close")), relay.actionResponses())
        // No token was stored, so the expected path is exactly one login at /token.
        assertEquals(1, relay.requests(RelayStubs.PUSH_HOST, "/token").size)
        assertTrue(manager.activeNotifications.none { it.id == 7 })
        assertEquals(200, relay.requests(RelayStubs.PUSH_HOST, "/token").single().status())
        // The tokens fetched by the login are saved for later sends.
        assertTrue(runBlocking { SettingsManager(app).getTokens() } != null)
    }

    @Test fun storedTokenIsUsedAndAnExpiredOneRefreshed() = runBlocking {
        SettingsManager(app).saveAllSettings(com.selravel.visu.settings.UserSettings(projects = mapOf("default" to Project(cloudUsername = user, cloudPassword = "secret")), deviceName = "Tab 1"))
        val access = relay.makeToken(user, "access", now() + 600)
        val refresh = relay.makeToken(user, "refresh", now() + 6000)
        // The refresh token is passed first, then the access token.
        SettingsManager(app).saveTokens(refresh, access)
        SendData(app).sendData(body)
        // An access token with ten minutes left is used as it is, with no call to /token or
        // /refresh.
        assertEquals("Bearer $access", relay.requests(RelayStubs.PUSH_HOST, "/visu").single().authorization())

        // The access token expired 10 seconds ago but the refresh token is still valid, so one
        // /refresh is expected and no login.
        SettingsManager(app).saveTokens(refresh, relay.makeToken(user, "access", now() - 10))
        SendData(app).sendData(body)
        assertEquals(1, relay.requests(RelayStubs.PUSH_HOST, "/refresh").size)
        assertTrue(relay.requests(RelayStubs.PUSH_HOST, "/token").isEmpty())
        val sent = relay.requests(RelayStubs.PUSH_HOST, "/visu").last()
        assertEquals(200, sent.status())
        assertNotEquals("Bearer $access", sent.authorization())
        // The refreshed access token is both sent and stored, replacing the expired one.
        assertEquals(SettingsManager(app).getTokens()!!.accessToken, sent.authorization().removePrefix("Bearer "))
        // One answer is recorded for each of the two sendData calls.
        assertEquals(2, relay.actionResponses().size)
    }

    @Test fun expiredRefreshTokenFetchesNewTokensWithTheCloudLogin() = runBlocking {
        SettingsManager(app).saveAllSettings(com.selravel.visu.settings.UserSettings(projects = mapOf("default" to Project(cloudUsername = user, cloudPassword = "secret")), deviceName = "Tab 1"))
        // Both tokens have expired, so /refresh is skipped and a new login at /token supplies
        // fresh tokens.
        SettingsManager(app).saveTokens(relay.makeToken(user, "refresh", now() - 10), relay.makeToken(user, "access", now() - 10))
        SendData(app).sendData(body)
        assertTrue(relay.requests(RelayStubs.PUSH_HOST, "/refresh").isEmpty())
        assertEquals(1, relay.requests(RelayStubs.PUSH_HOST, "/token").size)
        assertEquals(200, relay.requests(RelayStubs.PUSH_HOST, "/visu").single().status())
    }

    @Test fun proTopicSubscriptionSkippedWhenCredentialCheckFails() {
        launch("default" to pro)
        // The check result is cached under the user and password. The test waits for that entry,
        // expects it to be invalid, and then waits for the FCM log line saying the subscription
        // was skipped.
        waitUntil { runBlocking { SettingsManager(app).getCachedCredentialCheck(user, "secret") } != null }
        assertFalse(runBlocking { SettingsManager(app).getCachedCredentialCheck(user, "secret") }!!.isValid)
        waitUntil { ShadowLog.getLogsForTag("FCM").any { it.msg.contains("skipping topic subscription") } }
    }
}
