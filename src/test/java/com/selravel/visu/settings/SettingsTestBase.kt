package com.selravel.visu.settings

import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filter
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.selravel.visu.stubs.HomeServerStub
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule

/** Stored settings, the home-server stand-in and SettingsActivity started as the main screen starts it. */
abstract class SettingsTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var server: HomeServerStub
    private var scenario: ActivityScenario<SettingsActivity>? = null
    private val defaultLocale = Locale.getDefault()

    @Before fun startServer() {
        server = HomeServerStub().start()
    }

    @After fun stop() {
        scenario?.close()
        server.stop()
        Locale.setDefault(defaultLocale)
    }

    /** Settings whose default project points at the stand-in; the info hint is suppressed unless asked. */
    fun settings(project: Project = Project(localUrl = "127.0.0.1:${server.port()}"), suppressInfo: Boolean? = true) =
        UserSettings(projects = mapOf("default" to project), suppressOpenSettingsInfo = suppressInfo, deviceName = "Tab 1")

    fun store(settings: UserSettings) = runBlocking { SettingsManager(app).saveAllSettings(settings) }

    fun stored(): UserSettings = runBlocking { SettingsManager(app).userSettingsFlow.first() }

    /** Waits until the settings, saved off the main thread, pass the check. */
    fun storedWhen(check: (UserSettings) -> Boolean): UserSettings {
        compose.waitUntil(15_000) { check(stored()) }
        return stored()
    }

    fun open(settings: UserSettings = settings()): ActivityScenario<SettingsActivity> {
        store(settings)
        return ActivityScenario.launchActivityForResult(SettingsActivity::class.java).also { scenario = it }
    }

    fun click(text: String) = tap(compose.onNodeWithText(text))

    fun clickDesc(description: String) = tap(compose.onNodeWithContentDescription(description))

    /** Scrolls the node into view where it sits in a scrolling column, then clicks it. */
    fun tap(node: SemanticsNodeInteraction) {
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /** Saves and waits until the screen has stored the settings and closed. */
    fun save(scenario: ActivityScenario<SettingsActivity>) {
        click("Save")
        assertEquals(Activity.RESULT_OK, closedWith(scenario))
    }

    /** Waits until the screen has closed (saving runs off the main thread) and gives its result code. */
    fun closedWith(scenario: ActivityScenario<SettingsActivity>): Int {
        var activity: SettingsActivity? = null
        scenario.onActivity { activity = it }
        compose.waitUntil(15_000) { activity!!.isFinishing }
        return scenario.result.resultCode
    }

    fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    fun dialogField() = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    /** The switch in the row of the label. */
    fun switchOf(label: String): SemanticsNodeInteraction {
        val text = compose.onNodeWithText(label)
        runCatching { text.performScrollTo() }
        val y = text.fetchSemanticsNode().boundsInRoot.center.y
        return compose.onAllNodes(isToggleable())
            .filter(SemanticsMatcher("in the row of $label") { y in it.boundsInRoot.top..it.boundsInRoot.bottom })
            .onFirst()
    }

    fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { shown(text, substring) }
}
