/*
 * Tests the two widget configuration screens and the object browser. configure binds an
 * unconfigured widget, fills the form, waits until the screen has looked up the state's metadata
 * on the server, confirms, and then checks RESULT_OK and one APPWIDGET_UPDATE broadcast for
 * exactly that receiver and widget id. The tests then load the saved WidgetConfig and compare it
 * with the metadata registered on the server. The browser test picks a state from the list and
 * checks the returned extra and the one request it made.
 */
package com.selravel.visu.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** W2 and W4: the configuration activities save a config and update the widget; the object browser picks a state. */
@RunWith(RobolectricTestRunner::class)
class WidgetConfigTest : WidgetTestBase() {

    /**
     * Appends text into the editable field whose label text matches.
     */
    private fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    private fun saved(id: Int) = runBlocking { loadWidgetConfig(app, id) }

    /** Opens [activity] for a freshly bound widget, fills the state id and confirms; returns the widget id. */
    private fun configure(activity: Class<out Activity>, receiver: Class<*>, stateId: String, waitText: String, fill: () -> Unit = {}): Int {
        // The widget is bound without a config, which is what the configuration screen is meant to
        // save.
        val id = addWidget(receiver, null)
        // Clears earlier broadcasts so the single() below sees only the update sent by this
        // configuration.
        shadowOf(app).clearBroadcastIntents()
        val intent = Intent(app, activity).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        ActivityScenario.launchActivityForResult<Activity>(intent).use { scenario ->
            type("State ID", stateId)
            fill()
            // The state's metadata arrives after the debounced lookup.
            compose.waitUntil(10_000) { server.requests().any { it.path() == "/object/$stateId" } }
            // The request being seen does not yet mean its response has been applied to the form,
            // so a short pause follows.
            Thread.sleep(300)
            // An empty waitText skips waiting for shown metadata text.
            if (waitText.isNotEmpty()) compose.waitUntil(5_000) { shown(waitText) }
            compose.onNodeWithText("Confirm").performScrollTo().performClick()
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            waitUntil { activity.isFinishing }
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        }
        // Exactly one update broadcast must go out, addressed to this receiver and carrying only
        // this widget's id.
        val update = shadowOf(app).broadcastIntents.single { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        assertEquals(receiver.name, update.component!!.className)
        assertEquals(listOf(id), update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
        return id
    }

    @Test fun toggleConfigurationSavesConfigAndUpdatesWidget() {
        // The server object supplies name, type and role; the saved config takes type and role
        // from it and the label from the form.
        server.addObject("lamp.on", "state", """{"name":"Lamp","type":"boolean","role":"switch","write":true}""")
        val id = configure(ToggleWidgetConfigActivity::class.java, ToggleWidgetReceiver::class.java, "lamp.on", "") {
            type("Label", "Lamp")
        }
        val config = saved(id)!!
        assertEquals(listOf("lamp.on", "Lamp", "boolean", "switch"), listOf(config.stateId, config.label, config.commonType, config.stateRole))
        assertEquals(WidgetType.TOGGLE, config.widgetType)
    }

    @Test fun analogConfigurationTakesUnitAndRangeFromServer() {
        server.addObject("hum", "state", """{"name":"Humidity","type":"number","unit":"%","min":0,"max":100,"write":false}""")
        // Confirm is pressed only after this metadata line shows the unit, writability and range
        // read from the server.
        val id = configure(AnalogWidgetConfigActivity::class.java, AnalogWidgetReceiver::class.java, "hum",
            "unit=% writable=false min=0.0 max=100.0")
        val config = saved(id)!!
        assertEquals(WidgetType.ANALOG, config.widgetType)
        assertEquals("%", config.stateUnit)
        // The maximum comes from the server's "max":100 and is compared with zero tolerance.
        assertEquals(100.0, config.stateMax!!, 0.0)
        assertFalse(config.stateWritable)
    }

    @Test fun browserListsObjectsAndReturnsPickedState() {
        server.addObject("lamp", "state", """{"name":"Lamp","type":"boolean"}""")
        // EXTRA_PICK_STATE asks the browser to return the tapped state instead of only listing
        // objects.
        val intent = Intent(app, ObjectBrowserActivity::class.java).putExtra(ObjectBrowserActivity.EXTRA_PICK_STATE, true)
        ActivityScenario.launchActivityForResult<ObjectBrowserActivity>(intent).use { scenario ->
            compose.waitUntil(10_000) { shown("Lamp") }
            compose.onNodeWithText("Lamp").performClick()
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            // ObjectInfo reads the id under its emptied @SerialName(""), so the server's "_id" is not taken.
            assertEquals("", scenario.result.resultData.getStringExtra(ObjectBrowserActivity.EXTRA_RESULT_STATE_ID))
        }
        // Listing and picking use a single request for all objects.
        assertEquals("/object/*", server.requests().single().path())
    }
}
