/*
 * Drives MainActivity end to end against the home-server stub, one test per main-screen job,
 * checking only what a user or the system could observe. Each test first seeds stored settings
 * through the base class's launch or store, then starts the activity and pumps the main looper
 * with idle or waitUntil until the expected effect shows up. The effects checked are window flags,
 * brightness, the loaded URL, dialog texts, stub POSTs, shortcuts, scheduled work and started
 * activities. Touches and bridge messages are fed straight into the activity or its WebView, so no
 * real input or page is involved.
 */
package com.selravel.visu

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.selravel.visu.settings.CloudType
import com.selravel.visu.settings.Orientation
import com.selravel.visu.settings.SettingsActivity
import com.selravel.visu.settings.SettingsManager
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo

/** One test per main-screen job (M1–M12), each run from MainActivity's start. */
@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest : MainScreenTestBase() {

    /**
     * Sends a sticky battery broadcast on a scale of 100, so the level is also the percentage:
     * batteryAt(50) should come back as a reported value of "50".
     */
    private fun batteryAt(level: Int) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
    )

    /**
     * Sends one synthetic finger event with the given number of pointers, spaced 40 px apart on x,
     * and returns whether the activity consumed it.
     */
    fun touch(action: Int, pointers: Int): Boolean {
        val t = SystemClock.uptimeMillis()
        val props = Array(pointers) { i -> MotionEvent.PointerProperties().apply { id = i; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(pointers) { i -> MotionEvent.PointerCoords().apply { x = 50f + 40 * i; y = 200f } }
        // For a pointer-down, the index of the newest pointer goes into the action's index bits.
        // With 3 pointers, index 2 is shifted by 8 and combined with ACTION_POINTER_DOWN (5),
        // giving 0x205. Other actions are passed unchanged.
        val masked = if (action == MotionEvent.ACTION_POINTER_DOWN) action or ((pointers - 1) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT) else action
        return activity.dispatchTouchEvent(MotionEvent.obtain(t, t, masked, pointers, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    /**
     * Checks that the startup options are in effect as soon as the activity is up: keep-awake,
     * landscape orientation and German locale. It also checks that the notification channel, the
     * project shortcut and the still-pending device-report work all exist.
     */
    @Test fun m1_startAppliesTheProjectBeforeTheScreen() {
        runBlocking {
            SettingsManager(app).saveAllSettings(
                com.selravel.visu.settings.UserSettings(
                    projects = mapOf("default" to local({ it.copy(othersKeepAwake = true, othersOrientation = Orientation.LANDSCAPE, othersBatteryActive = true) })),
                    locale = com.selravel.visu.settings.Languages.DE, deviceName = "Tab 1"
                )
            )
        }
        // The locale is reset in finally, so a German default left by this launch cannot affect
        // later tests, even when an assertion fails.
        try {
            val a = launch()
            assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
            assertEquals("de", a.resources.configuration.locales[0].language)
            assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("fcm_default_channel"))
            assertEquals(listOf("project_default"), ShortcutManagerCompat.getDynamicShortcuts(app).map { it.id })
            assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("selravel_device_report").get().single().state.isFinished)
            awaitPage()
        } finally {
            Locale.setDefault(Locale.US)
        }
    }

    /**
     * Builds a local project with credentials and has the stub accept exactly those credentials.
     */
    private fun withLogin() = local({ it.copy(localUsername = "admin", localPassword = "pw") }).also { stub.setCredentials("admin", "pw") }

    /**
     * The first request to the stub must be the login POST, and only after it does the main vis-2
     * page load.
     */
    @Test fun m2_localStartLogsInAndLoadsTheApp() {
        launch("default" to withLogin())
        awaitPage()
        assertEquals(stub.url() + "/vis-2/index.html?main", loadedUrl())
        assertEquals("/loginApp", stub.posts().first().path())
    }

    /**
     * The page-finished script must carry the injection marker. A brightness message of 40 through
     * the bridge must end as a window brightness of 0.4.
     */
    @Test fun m3_pageGetsTheInjectedScriptAndTheBridge() {
        launch("default" to local())
        val wv = awaitPage()
        assertTrue(finishPage(wv).contains("window.__selraVelInjected = true;"))
        val bridge = shadowOf(wv).getJavascriptInterface("ReactNativeWebView") as ReactNativeWebViewInterface
        bridge.postMessage("""{"command":"brightness","value":40}""")
        waitUntil { activity.window.attributes.screenBrightness == 0.4f }
    }

    /**
     * Fakes a home Wi-Fi connection plus a connected VPN network (id 77) with VPN detection on.
     * The app must ask about the VPN before loading anything, and load the stub's URL only once
     * the user says yes.
     */
    @Test fun m4_homeWifiGoesLocalAndVpnAsksFirst() {
        // The location permission is granted so that the Wi-Fi name is readable.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        val vpn = ShadowNetwork.newInstance(77)
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        shadowOf(cm).setNetworkCapabilities(vpn, ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN) })
        // The SSID is set in beforeScreen, after creation but before the screen is shown, so it is
        // already "Home" when the network is first checked. That matches cloudWlanSsids.
        launch("default" to local({ it.copy(cloudType = CloudType.CUSTOM, cloudUrl = "http://localhost:${stub.port()}", cloudWlanSsids = "Home", othersVpnDetection = true) })) { a ->
            shadowOf(a.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("Home") })
        }
        waitUntil { app.getString(R.string.alert_activate_vpn) in texts() }
        assertNull(loadedUrl())
        click(app.getString(R.string.alert_activate_vpn_yes))
        awaitPage()
        assertTrue(loadedUrl()!!.startsWith(stub.url()))
    }

    /**
     * Two back-to-back two-finger taps count as one reload. With othersReloadIfGetActive set,
     * pausing and resuming adds a second reload.
     */
    @Test fun m5_threeFingersOpenSettingsAndTwoFingerDoubleTapReloads() {
        launch("default" to local({ it.copy(othersReloadIfGetActive = true) }))
        val wv = awaitPage()
        touch(MotionEvent.ACTION_POINTER_DOWN, 2)
        touch(MotionEvent.ACTION_POINTER_DOWN, 2)
        assertEquals(1, shadowOf(wv).reloadInvocations)
        controller.pause().resume()
        assertEquals(2, shadowOf(wv).reloadInvocations)
        // Putting down one, then two, then three fingers is the settings gesture. The idle lets
        // the start of SettingsActivity be recorded before it is read.
        touch(MotionEvent.ACTION_DOWN, 1); touch(MotionEvent.ACTION_POINTER_DOWN, 2); touch(MotionEvent.ACTION_POINTER_DOWN, 3)
        idle()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component!!.className)
    }

    /**
     * Dim after 1 s to 30 %, and return to the start page after 3 s. Navigating to "?other" first
     * makes the later return to the start URL observable.
     */
    @Test fun m6_idleDimsAndReturnsToTheStartPage() {
        launch("default" to local({ it.copy(othersDimAfterSec = 1, othersDimToLevel = 30, othersStartPageAfterSec = 3) }))
        val wv = awaitPage()
        val start = loadedUrl()
        wv.loadUrl(stub.url() + "/vis-2/index.html?other")
        // Both the wall clock and the looper clock are moved past the 1 s dim delay. The 30 %
        // level then appears as a window brightness of 0.3.
        Thread.sleep(1100); idle(2100)
        waitUntil { activity.window.attributes.screenBrightness == 0.3f }
        // This brings the total past 3 s. The start URL must be reloaded and brightness back to
        // -1, the window's no-override value.
        Thread.sleep(2000); idle(2100)
        waitUntil { loadedUrl() == start && activity.window.attributes.screenBrightness == -1f }
    }

    /**
     * With only cloud.1 marked alive, every remote-command report must go to that instance.
     */
    @Test fun m7_statusReportsGoToTheLiveCloudInstance() {
        stub.setState("system.adapter.cloud.1.alive", "true")
        batteryAt(50)
        launch("default" to local({ it.copy(othersBatteryActive = true, othersSyncBrightness = true) }))
        waitUntil { reports().map { it.first }.containsAll(listOf("alive", "batteryLevel", "batteryState", "brightness")) }
        assertTrue(stub.posts().filter { it.path().endsWith(".remote.command") }.all { it.path() == "/state/cloud.1.remote.command" })
        val level = reports().first { it.first == "batteryLevel" }.second
        // The device name "Tab 1" appears as "Tab_1" in the report.
        assertEquals("50", level.getString("value")); assertEquals("Tab_1", level.getString("deviceName"))
        // The base class stores system brightness 200. Taken as a whole percentage of Android's
        // 0–255 scale, that is 78.
        assertEquals("78", reports().first { it.first == "brightness" }.second.getString("value"))
    }

    /**
     * Runs the background report worker directly, with no activity. It needs a granted location
     * permission, an enabled GPS provider and a last known fix.
     */
    @Test fun m8_backgroundWorkerReportsBatteryAndLastLocation() {
        stub.setState("system.adapter.cloud.0.alive", "true")
        batteryAt(80)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.2; longitude = 7.1; time = 1000 })
        store("default" to local({ it.copy(othersBatteryActive = true, othersLocationActive = true) }))
        runBlocking { TestListenableWorkerBuilder<DeviceReportWorker>(app).build().doWork() }
        assertEquals("80", reports().first { it.first == "batteryLevel" }.second.getString("value"))
        // The location report's value is itself a JSON string, so it is parsed a second time to
        // reach coords.latitude. It is compared exactly (delta 0.0).
        val loc = org.json.JSONObject(reports().first { it.first == "currentLocation" }.second.getString("value"))
        assertEquals(51.2, loc.getJSONObject("coords").getDouble("latitude"), 0.0)
    }

    @Test fun m9_sessionCookieIsRefreshedByALocalLogin() {
        // The refresh comes after 80 % of the session's lifetime, read from the cookie's Expires.
        stub.setSessionSeconds(3)
        launch("default" to withLogin())
        awaitPage()
        // With a 3 s session, a refresh falls due about every 2.4 s. Three login POSTs mean the
        // first login plus at least two refreshes inside the default 15 s wait.
        waitUntil { stub.posts().count { it.path() == "/loginApp" } >= 3 }
    }

    /**
     * Each stored project gets a shortcut whose id is its name prefixed with "project_".
     * Delivering the p2 shortcut's intent to the running activity must store p2 as the selected
     * project.
     */
    @Test fun m10_shortcutsSwitchTheProject() {
        launch("default" to local(), "p2" to local({ it.copy(appPostfix = "#p2") }))
        val shortcuts = ShortcutManagerCompat.getDynamicShortcuts(app)
        assertEquals(setOf("project_default", "project_p2"), shortcuts.map { it.id }.toSet())
        controller.newIntent(shortcuts.first { it.id == "project_p2" }.intent)
        assertEquals("p2", runBlocking { SettingsManager(app).userSettingsFlow.first().selectedProject })
    }

    /**
     * With a strong biometric available and startup protection on, only the prompt fragment may
     * exist: no composed text and no WebView.
     */
    @Test fun m11_protectedStartShowsTheBiometricPromptFirst() {
        val bm = app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(bm).setCanAuthenticate(true)
        Shadow.extract<ShadowBiometricManager>(bm).setAuthenticatorType(android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG)
        store("default" to local(), protectStartup = true)
        launch()
        idle(1000)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment"))
        assertTrue(texts().isEmpty())
        assertNull(webView())
        // A lockout closes the prompt for good instead of showing it again at once.
        biometricError(activity, androidx.biometric.BiometricPrompt.ERROR_LOCKOUT)
        idle(1000)
        val model = androidx.lifecycle.ViewModelProvider(activity)[androidx.biometric.BiometricViewModel::class.java]
        // isPromptShowing is private in the biometric view model, so it is read by reflection.
        assertEquals(false, model.javaClass.getDeclaredMethod("isPromptShowing").apply { isAccessible = true }.invoke(model))
        assertNull(webView())
    }

    /**
     * With notifications turned off, the app shows its own question first. Answering yes must lead
     * to a runtime request for POST_NOTIFICATIONS.
     */
    @Test fun m12_disabledNotificationsAskForThePermission() {
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        launch("default" to local())
        waitUntil { app.getString(R.string.alert_activate_notifications) in texts() }
        click(app.getString(R.string.alert_activate_notifications_yes))
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }
}
