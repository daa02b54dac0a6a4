/*
 * Checks the helpers that decide whether a value is on, flip a value and scale a progress bar,
 * then uses the base's stub server to test two more things. A rendered toggle rereads only a stale
 * cached value, and state reads and writes fall back from the local URL to a custom cloud URL.
 */
package com.selravel.visu.widgets

import com.selravel.visu.settings.CloudType
import com.selravel.visu.settings.Project
import com.selravel.visu.stubs.HomeServerStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the widgets rest on. */
@RunWith(RobolectricTestRunner::class)
class WidgetRulesTest : WidgetTestBase() {

    @Test fun looksLikeOnAndInvertValue() {
        val range = WidgetConfig(commonType = "number", stateMin = 0.0, stateMax = 100.0)
        val states = WidgetConfig(stateStates = listOf(StateOption("CLOSED", "closed"), StateOption("OPEN", "open")))
        // With range 0..100, 60 reads as on but 50 does not, a quoted "on" is on, and text that is
        // neither number nor known word gives null.
        assertEquals(listOf(true, false, true, false, null), listOf("\"on\"", "0", "60", "50", "abc").map { looksLikeOn(it, range) })
        assertEquals(listOf(false, true), listOf("CLOSED", "OPEN").map { looksLikeOn(it, states) })
        // 50 flips to the range's max and 70 to its min.
        assertEquals(listOf("100", "0"), listOf("50", "70").map { invertValue(it, range) })
        // A listed state flips to the other one, and an unlisted value flips to the first state.
        assertEquals(listOf("OPEN", "CLOSED"), listOf("CLOSED", "whatever").map { invertValue(it, states) })
        assertEquals(listOf("false", "true", "true"), listOf("1", "off", "?").map { invertValue(it, WidgetConfig(commonType = "boolean")) })
        // With no range, 0 flips to 1 and any other number to 0.
        assertEquals(listOf("1", "0"), listOf("0", "5").map { invertValue(it, WidgetConfig(commonType = "number")) })
        assertNull(invertValue("auto", WidgetConfig(commonType = "string")))
    }

    @Test fun progressRatioUsesPercentOrRange() {
        fun ratio(value: String, unit: String = "", min: Double? = null, max: Double? = null) =
            progressRatio(WidgetConfig(currentValue = value, stateUnit = unit, stateMin = min, stateMax = max))
        // The unit is trimmed before the percent check, 150% is capped at 1, and an empty range,
        // min equal to max, or a non-number gives 0.
        assertEquals(listOf(0.5f, 1f, 0.5f, 0f, 0f, 0f),
            listOf(ratio("50", "%"), ratio("150", " % "), ratio("15", "°C", 10.0, 20.0), ratio("15"), ratio("5", "", 5.0, 5.0), ratio("n/a", "%")))
    }

    @Test fun staleValueIsReadAgainFreshOneIsKept() {
        server.setState("lamp", "true")
        val id = addWidget(ToggleWidgetReceiver::class.java, WidgetConfig(stateId = "lamp", currentValue = "false", currentValueTs = System.currentTimeMillis()))
        render(ToggleWidget(), id)
        assertEquals("false", config(id).currentValue)
        // Backdating the timestamp by 61 seconds makes the cached "false" stale, so the next
        // render reads "true" from the server.
        runBlocking { saveWidgetConfig(app, id, config(id).copy(currentValueTs = System.currentTimeMillis() - 61_000)) }
        render(ToggleWidget(), id)
        assertEquals("true", config(id).currentValue)
    }

    @Test fun localFirstThenCustomCloud() = runBlocking {
        server.setState("x", "5")
        // Starting and at once stopping a stub yields a URL where nothing answers.
        val dead = HomeServerStub().start().run { url().also { stop() } }
        val cloud = Project(localUrl = dead, cloudType = CloudType.CUSTOM, cloudUrl = server.url())
        assertEquals("5", readSelravelStateForProject(cloud, "x"))
        assertTrue(writeSelravelStateForProject(cloud, "x", "6"))
        assertEquals("6", server.getValue("x"))
        // The fallback also works the other way round: a live local URL succeeds even though the
        // cloud URL is dead.
        assertEquals("6", readSelravelStateForProject(Project(localUrl = server.url(), cloudType = CloudType.CUSTOM, cloudUrl = dead), "x"))
        assertNull(readSelravelStateForProject(Project(localUrl = dead, cloudType = CloudType.CUSTOM), "x"))
        assertFalse(writeSelravelStateForProject(Project(localUrl = dead, cloudType = CloudType.CUSTOM), "x", "7"))
    }
}
