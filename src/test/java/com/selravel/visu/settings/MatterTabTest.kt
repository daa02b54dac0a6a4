/*
 * Drives the Matter tab of the settings screen against the relay in three cases: commissioning by
 * setup code on a chosen instance until the relay reports it done, commissioning a new device
 * through the commissioning client and MatterCommissioningService, and reporting a failed
 * commissioning. resetRelay gives the relay one account and the instances matter.0 and matter.1,
 * and clears the stored tokens. commissionByCode opens the tab, enters the code and picks matter.1
 * in the dialog. The tests then advance the Compose clock so the status polling proceeds, and read
 * the relay's commissioning records.
 */
package com.selravel.visu.settings

import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import com.google.android.gms.home.matter.Matter
import com.google.android.gms.home.matter.commissioning.CommissioningRequestMetadata
import com.selravel.visu.MatterCommissioningServiceTest
import com.selravel.visu.stubs.RelayStubs
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** S8: the Matter tab of the settings, through the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class MatterTabTest : SettingsTestBase() {
    private val relay = RelayStubs.startAll()
    /**
     * The cloud user and password match the account that resetRelay adds to the relay.
     */
    private val pro = Project(localUrl = "127.0.0.1:1", cloudUsername = "pro@example.com", cloudPassword = "secret")

    @Before fun resetRelay() = runBlocking {
        relay.reset()
        relay.addAccount("pro@example.com", "secret")
        relay.setInstances("matter", "matter.0", "matter.1")
        app.tokensStore.edit { it.clear() }
        // Makes the @Before method return Unit instead of the value of the last edit.
        Unit
    }

    private fun commissionByCode(code: String) {
        open(settings(pro))
        compose.onNodeWithContentDescription("Matter").performClick()
        click("Existing device")
        // The instances the relay lists are offered; the second is chosen.
        compose.waitUntil(15_000) { relay.requests(RelayStubs.PUSH_HOST, "/visu").isNotEmpty() }
        field("Setup code").performTextReplacement(code)
        // Two "Commission" buttons exist. The one outside any dialog opens the dialog, and the one
        // inside it, pressed at the end, confirms.
        compose.onNode(hasText("Commission") and !hasAnyAncestor(isDialog())).performClick()
        // The dialog shows matter.0 as the current choice. Clicking it opens the list, where
        // matter.1 is picked.
        compose.onNode(hasText("matter.0") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("matter.1").performClick()
        compose.onNode(hasText("Commission") and hasAnyAncestor(isDialog())).performClick()
    }

    @Test fun setupCodeCommissionsOnTheChosenInstanceUntilDone() {
        relay.setPollsUntilDone(1)
        commissionByCode("1234-567-8901")
        // Each check advances the Compose clock by one second, so the polling delays run without
        // real waiting.
        compose.waitUntil(30_000) { compose.mainClock.advanceTimeBy(1_000); shown("Device has been commissioned!") }
        val job = relay.commissionings().single()
        assertEquals("matter.1", job.instance)
        assertEquals("done", job.status)
        // The manual code is expected to reach the relay exactly as typed, dashes included.
        assertEquals("1234-567-8901", JSONObject(job.data).getString("manualCode"))
        // With one poll until done, two status requests are expected to reach /visu.
        assertEquals(2, relay.requests(RelayStubs.PUSH_HOST, "/visu").count { it.body().contains("controllerCommissionDeviceStatus") })
        compose.onNodeWithText("OK").performClick()
        // After OK the tab is expected to show its "New device" action again.
        waitFor("New device")
    }

    @Test fun newDeviceGoesThroughTheCommissioningClientToTheService() {
        // This is the same device in range and the same service binder that
        // MatterCommissioningServiceTest uses.
        Matter.setDeviceInRange(CommissioningRequestMetadata(20202021L,
            CommissioningRequestMetadata.DeviceDescriptor(0xFFF1, 0x8001),
            CommissioningRequestMetadata.NetworkLocation(InetAddress.getLoopbackAddress(), 5540)))
        MatterCommissioningServiceTest.bindMatterService(app)
        open(settings(pro))
        compose.onNodeWithContentDescription("Matter").performClick()
        compose.waitUntil(15_000) { relay.requests(RelayStubs.PUSH_HOST, "/visu").isNotEmpty() }
        compose.waitForIdle()
        click("New device")
        // hasClickAction picks the clickable matter.0 inside the dialog among the nodes with that
        // text.
        compose.onNode(hasText("matter.0") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText("matter.1").performClick()
        compose.onNode(hasText("Commission") and hasAnyAncestor(isDialog())).performClick()
        // The tab hands the relay's token and the instance to the service, which commissions it.
        // Binding the service and the Task's listeners run on the main looper.
        compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); relay.commissionings().any { it.status == "done" } }
        val prefs = app.getSharedPreferences("group.selravel.data", android.content.Context.MODE_PRIVATE)
        // The tab stores the chosen instance and its access token in the preferences that the
        // service reads.
        assertEquals("matter.1", prefs.getString("matter_instance", null))
        assertEquals(runBlocking { SettingsManager(app).getTokens()!!.accessToken }, prefs.getString("access_token", null))
        assertEquals("matter.1", relay.commissionings().single().instance)
    }

    @Test fun failedStatusIsReported() {
        relay.failNextCommissioning()
        // A code without dashes. The relay fails this job, and both the dialog message and the
        // tab's status text are expected.
        commissionByCode("12345678901")
        compose.waitUntil(30_000) { compose.mainClock.advanceTimeBy(1_000); shown("Commission failed. Check the setup code and try again.") }
        assertEquals("failed", relay.commissionings().single().status)
        assertTrue(shown("Commissioning failed."))
    }
}
