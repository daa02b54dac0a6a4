/*
 * Tests the toggle widget: rendering its label, a tap that writes the inverted boolean to the
 * server and the widget config, a confirmation dialog that defers the write until OK, and an
 * unconfigured widget. Taps call ToggleAction.onAction directly with the widget id, and toasts are
 * read after the main looper is idled. The confirmation test launches the very intent that the tap
 * started, so the dialog receives the widget id the action put into it.
 */
package com.selravel.visu.widgets

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.glance.action.actionParametersOf
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.selravel.visu.stubs.HomeServerStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** W1: the toggle widget shows its state and a tap toggles it, directly or after confirmation. */
@RunWith(RobolectricTestRunner::class)
class ToggleWidgetTest : WidgetTestBase() {

    /**
     * Invokes the click action with the widget id parameter, as a widget tap would.
     */
    private fun tap(id: Int) = runBlocking { ToggleAction().onAction(app, glanceId(id), actionParametersOf(APP_WIDGET_ID to id)) }

    @Test fun rendersStateAndTapWritesInvertedValue() {
        server.setState("lamp.on", "true")
        val id = addWidget(ToggleWidgetReceiver::class.java, WidgetConfig(stateId = "lamp.on", label = "Lamp", commonType = "boolean"))
        assertTrue("Lamp" in render(ToggleWidget(), id))
        // Binding the widget loaded the server value "true" into its config.
        assertEquals("true", config(id).currentValue)

        // The write is the inverse of the current value: "true" becomes "false" on the server and
        // in the config.
        tap(id)
        assertEquals("false", server.getValue("lamp.on"))
        assertEquals("false", config(id).currentValue)
        idle()
        assertEquals("Sent", ShadowToast.getTextOfLatestToast())
    }

    @Test fun confirmationDialogWritesOnlyAfterOk() {
        server.setState("door.lock", "false")
        val id = addWidget(ToggleWidgetReceiver::class.java,
            WidgetConfig(stateId = "door.lock", commonType = "boolean", confirmationEnabled = true, confirmationText = "Unlock?"))
        // With confirmation on, the tap only starts WidgetConfirmActivity and writes nothing yet.
        tap(id)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WidgetConfirmActivity::class.java.name, intent.component!!.className)
        assertEquals("false", server.getValue("door.lock"))

        ActivityScenario.launch<WidgetConfirmActivity>(intent).use {
            // The click fails if the confirmation text is not shown in the dialog.
            compose.onNodeWithText("Unlock?").performClick()
            // The server answers only once the finished dialog is destroyed; the write and its toast
            // still come.
            val busy = HomeServerStub::class.java.getDeclaredField("requests").apply { isAccessible = true }.get(server)!!
            // OK and the dialog's destruction both happen while this monitor is held, so server
            // work that locks the same object waits until the activity is gone.
            synchronized(busy) {
                compose.onNodeWithText("OK").performClick()
                it.moveToState(Lifecycle.State.DESTROYED)
            }
            // The write to "true" and the "Sent" toast must arrive although their dialog was
            // already destroyed.
            waitUntil { server.getValue("door.lock") == "true" && ShadowToast.getTextOfLatestToast() == "Sent" }
        }
    }

    @Test fun unconfiguredWidgetTapOnlyTellsSo() {
        // A widget bound with no config; the tap must only show a toast and must not post to the
        // server.
        val id = addWidget(ToggleWidgetReceiver::class.java, null)
        tap(id)
        idle()
        assertEquals("Widget is not configured", ShadowToast.getTextOfLatestToast())
        assertTrue(server.posts().isEmpty())
    }
}
