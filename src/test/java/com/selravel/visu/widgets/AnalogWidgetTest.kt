/*
 * Tests the analog widget through WidgetTestBase, which binds widgets with a stored WidgetConfig,
 * renders them to text and reads their configs back, while the test server holds the state values.
 * A tap is simulated by calling AnalogAction.onAction with the widget id as its parameter, the
 * same action a widget click carries. Depending on the config, the tap either refreshes a
 * read-only value and toasts it or starts AnalogSliderActivity, whose Apply writes the chosen
 * value to the server and into the widget's config.
 */
package com.selravel.visu.widgets

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.glance.action.actionParametersOf
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** W3: the analog widget in each style, its tap, and the slider it opens for a writable state. */
@RunWith(RobolectricTestRunner::class)
class AnalogWidgetTest : WidgetTestBase() {

    /**
     * Runs the click action directly with the widget id parameter it reads, so no launcher or
     * Glance host is needed.
     */
    private fun tap(id: Int) = runBlocking { AnalogAction().onAction(app, glanceId(id), actionParametersOf(APP_WIDGET_ID to id)) }

    @Test fun rendersEachStyle() {
        server.setState("hum", "42")
        // A new widget is bound for each AnalogStyle, and each must render the value, the unit
        // with its leading space, and the label.
        for (style in AnalogStyle.entries) {
            val id = addWidget(AnalogWidgetReceiver::class.java,
                WidgetConfig(widgetType = WidgetType.ANALOG, stateId = "hum", stateUnit = "%", analogStyle = style, label = "Humidity"))
            val texts = render(AnalogWidget(), id)
            assertTrue("$style: $texts", texts.containsAll(listOf("42", " %", "Humidity")))
        }
    }

    @Test fun tapReadsReadOnlyValueOrOpensSlider() {
        server.setState("temp", "21")
        // Stored value 19 with a fresh timestamp; the tap must still fetch 21 from the server and
        // replace it.
        val readOnly = addWidget(AnalogWidgetReceiver::class.java, WidgetConfig(widgetType = WidgetType.ANALOG, stateId = "temp",
            stateUnit = "°C", stateWritable = false, currentValue = "19", currentValueTs = System.currentTimeMillis()))
        tap(readOnly)
        assertEquals("21", config(readOnly).currentValue)
        // The toast is posted to the main looper, so it is idle before the latest toast is read.
        idle()
        assertEquals("Value: 21 °C", ShadowToast.getTextOfLatestToast())

        // This config does not set stateWritable = false, and the tap opens the slider with this
        // widget's id in place of a toast.
        val writable = addWidget(AnalogWidgetReceiver::class.java, WidgetConfig(widgetType = WidgetType.ANALOG, stateId = "temp"))
        tap(writable)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(AnalogSliderActivity::class.java.name, started.component!!.className)
        assertEquals(writable, started.getIntExtra(AnalogSliderActivity.EXTRA_APP_WIDGET_ID, -1))
    }

    @Test fun sliderWritesChosenValue() {
        server.setState("dim", "30")
        val id = addWidget(AnalogWidgetReceiver::class.java, WidgetConfig(widgetType = WidgetType.ANALOG, stateId = "dim",
            stateUnit = "%", stateMin = 0.0, stateMax = 100.0), update = false)
        val intent = Intent(app, AnalogSliderActivity::class.java).putExtra(AnalogSliderActivity.EXTRA_APP_WIDGET_ID, id)
        ActivityScenario.launch<AnalogSliderActivity>(intent).use {
            // "30 %" appears only once the slider has read the state from the server.
            compose.waitUntil(10_000) { shown("30 %") }
            compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(70f) }
            compose.onNodeWithText("70 %").assertExists()
            compose.onNodeWithText("Apply").performClick()
            waitUntil { server.getValue("dim") == "70" }
        }
        // Checked after the scenario closes; Apply has also written 70 into the widget config.
        assertEquals("70", config(id).currentValue)
    }
}
