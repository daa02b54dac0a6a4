/*
 * Checks the rules behind the main-screen jobs: login retries and the failure paths into settings,
 * the custom-cloud path, the app URL for each app type, the injected script's options, the
 * handling of bridge messages, the timing and switch for two-finger reload, and the limits on
 * shortcut project switching. Each test launches through the shared base class and checks only
 * observable state.
 */
package com.selravel.visu

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import com.selravel.visu.settings.AppType
import com.selravel.visu.settings.CloudType
import com.selravel.visu.settings.SettingsActivity
import com.selravel.visu.settings.SettingsManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the main-screen jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class MainActivityRulesTest : MainScreenTestBase() {

    /**
     * This is false when nothing was started, because every step of the chain is null-safe.
     */
    private fun settingsOpened() =
        shadowOf(activity).nextStartedActivityForResult?.intent?.component?.className == SettingsActivity::class.java.name

    /**
     * A wrong password makes the stub reject the login. The app must try exactly three times, show
     * the error, open settings and never load a page.
     */
    @Test fun rejectedLocalLoginIsTriedThreeTimesThenOpensSettings() {
        stub.setCredentials("admin", "secret")
        launch("default" to local({ it.copy(localUsername = "admin", localPassword = "wrong") }))
        waitUntil { "Invalid login" in texts() }
        assertEquals(3, stub.posts().count { it.path() == "/loginApp" })
        assertTrue(settingsOpened())
        assertNull(loadedUrl())
    }

    /**
     * A PRO cloud project fails its licence check. The wait is 30 s instead of the default 15 s
     * because this path takes longer to reach its error.
     */
    @Test fun proCloudEndsInTheLicenceError() {
        launch("default" to com.selravel.visu.settings.Project(cloudType = CloudType.PRO, cloudUsername = "me@example.org", cloudPassword = "pw"))
        waitUntil(30_000) { "License check error" in texts() }
        assertTrue(settingsOpened())
        assertNull(loadedUrl())
    }

    /**
     * A custom cloud URL is loaded directly: the stub sees no POST at all, and the "Visu" badge
     * text is shown.
     */
    @Test fun customCloudLoadsWithoutACheckAndShowsTheBadge() {
        launch("default" to com.selravel.visu.settings.Project(cloudType = CloudType.CUSTOM, cloudUrl = stub.url()))
        awaitPage()
        assertEquals(stub.url() + "/vis-2/index.html?main", loadedUrl())
        assertTrue("Visu" in texts())
        assertTrue(stub.posts().isEmpty())
    }

    /**
     * Each app type maps to its own path on the stub, with the postfix or project name appended
     * where set.
     */
    @Test fun appUrlFollowsTheAppType() {
        val cases = listOf(
            local({ it.copy(appType = AppType.LOVELACE, appPostfix = "#x") }) to "/lovelace/index.html#x",
            local({ it.copy(appType = AppType.VIS, appProjectName = "flat") }) to "/vis/index.html?flat",
            local({ it.copy(appType = AppType.DEVICES) }) to "/devices/index.html?theme=light",
            local({ it.copy(appType = AppType.JARVIS) }) to "/jarvis/",
        )
        for ((project, path) in cases) {
            // The previous activity is closed before each launch, so every case starts fresh with
            // its own stored project.
            close()
            launch("default" to project)
            awaitPage()
            assertEquals(stub.url() + path, loadedUrl())
        }
    }

    @Test fun injectedScriptFollowsTheProjectOptions() {
        // With zoom off, the initial scale of 0.05 must show up as both the minimum and the
        // initial scale in the viewport line. The keep-awake state must be named after the device
        // as "Tab_1".
        launch("default" to local({ it.copy(appType = AppType.LOVELACE, othersZoomAllowed = false, othersBatteryActive = true, othersKeepAwake = true, othersInitialScale = 0.05f) }))
        val wv = awaitPage()
        val js = finishPage(wv)
        assertTrue(js.contains("__iobVp.content = 'minimum-scale=0.05,user-scalable=no,width=device-width,initial-scale=0.05';"))
        assertTrue(js.contains("window.localStorage.setItem('browser_mod-browser-id', '5f_e5718');"))
        assertTrue(js.contains("vis.0.Tab_1.deactivateKeepAwake"))
        assertFalse(js.contains("vis.instance"))
    }

    @Test fun pageMessagesSetBrightnessAndDropKeepAwake() {
        launch("default" to local({ it.copy(othersKeepAwake = true) }))
        val bridge = shadowOf(awaitPage()).getJavascriptInterface("ReactNativeWebView") as ReactNativeWebViewInterface
        // Input that is not JSON and an unknown command must both be ignored. Brightness stays at
        // -1 (no override) and keep-awake stays on until deactivateKeepAwake arrives.
        bridge.postMessage("not json")
        bridge.postMessage("""{"command":"unknown"}""")
        idle()
        assertEquals(-1f, activity.window.attributes.screenBrightness)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        bridge.postMessage("""{"command":"deactivateKeepAwake"}""")
        idle()
        assertFalse(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    /**
     * A second finger goes down as pointer index 1. Coordinates are left at zero, since only the
     * pointer count and timing matter here.
     */
    private fun twoFingerTap() {
        val t = SystemClock.uptimeMillis()
        val props = Array(2) { i -> MotionEvent.PointerProperties().apply { id = i } }
        val coords = Array(2) { MotionEvent.PointerCoords() }
        val action = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    @Test fun twoFingerReloadNeedsTwoTapsWithin300Ms() {
        launch("default" to local())
        val wv = awaitPage()
        // Two taps 350 ms apart, beyond the 300 ms window, trigger no reload. Two taps back to
        // back trigger exactly one.
        twoFingerTap(); Thread.sleep(350); twoFingerTap()
        assertEquals(0, shadowOf(wv).reloadInvocations)
        twoFingerTap(); twoFingerTap()
        assertEquals(1, shadowOf(wv).reloadInvocations)
    }

    @Test fun twoFingerReloadCanBeSwitchedOff() {
        launch("default" to local({ it.copy(othersTwoFingerReload = false) }))
        val wv = awaitPage()
        twoFingerTap(); twoFingerTap()
        assertEquals(0, shadowOf(wv).reloadInvocations)
    }

    /**
     * An unknown id ("nope") and the already selected id ("default") must both leave "default"
     * selected.
     */
    @Test fun shortcutExtraSwitchesOnlyToAnotherKnownProject() {
        launch("default" to local(), "p2" to local())
        for (id in listOf("nope", "default")) {
            controller.newIntent(Intent(app, MainActivity::class.java).putExtra("com.selravel.visu.EXTRA_PROJECT_ID", id))
            idle()
            assertEquals("default", runBlocking { SettingsManager(app).userSettingsFlow.first().selectedProject })
        }
    }
}
