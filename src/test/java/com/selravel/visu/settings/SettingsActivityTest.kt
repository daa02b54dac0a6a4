/*
 * Opens SettingsActivity through SettingsTestBase with stored settings built by settings(). Each
 * test works the Compose UI by visible texts, field labels and content descriptions, then reads
 * back what was saved through stored() or storedWhen. The tests cover the stored language and the
 * biometric lock at opening, the local connection check and the scanner, the cloud tab, the vis
 * project picker, the others tab, adding, renaming, deleting and switching projects, and the save
 * flow with its hint, shortcuts and activity result. The local and application tabs talk to the
 * base class's server.
 */
package com.selravel.visu.settings

import android.app.Activity
import android.hardware.biometrics.BiometricManager
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** Jobs S1-S7 through SettingsActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest : SettingsTestBase() {

    @Test fun s1_opensWithTheStoredLanguage() {
        // Only the locale differs from the default settings. Save starts disabled because nothing
        // has been changed yet.
        val scenario = open(settings().copy(locale = Languages.DE))
        compose.onNodeWithText("Local").assertExists()
        compose.onNodeWithText("Save").assertIsNotEnabled()
        scenario.onActivity { assertEquals("de", it.resources.configuration.locales[0].language) }
    }

    @Test fun s1_protectedSettingsShowOnlyTheBiometricPrompt() {
        val manager = app.getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(manager).apply {
            // With authentication reported as possible, the protected settings are expected to
            // show the prompt and nothing else.
            setCanAuthenticate(true)
        }
        open(settings().copy(protectSettings = true)).onActivity { activity ->
            assertTrue(hasBiometrics)
            // No content view is set while the prompt is up, so the settings stay hidden.
            assertEquals(0, activity.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
            assertNotNull((activity as FragmentActivity).supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment"))
            // A lockout closes the screen, as a cancel does, instead of showing the prompt again.
            com.selravel.visu.biometricError(activity, androidx.biometric.BiometricPrompt.ERROR_LOCKOUT)
            assertTrue(activity.isFinishing)
        }
    }

    @Test fun s2_localTabTestsTheConnectionAndOpensTheScanner() {
        server.setCredentials("admin", "secret")
        open(settings(Project()))
        // The server's actual port is used, so the connection check reaches it.
        field("IP:Port").performTextReplacement("127.0.0.1:${server.port()}")
        field("Username").performTextReplacement("admin")
        field("Password").performTextReplacement("wrong")
        // The status updates after the fields change, so the test waits for each result: first
        // with the wrong password, then with the right one.
        waitFor("Connection status: Invalid credentials")
        field("Password").performTextReplacement("secret")
        waitFor("Connection status: OK")
        clickDesc("Scan QR Code")
        // Without a granted camera permission, this text is expected in place of the scanner.
        compose.onNodeWithText("Camera permission is required to scan a QR code.").assertExists()
    }

    @Test fun s3_cloudTabRefusesTheProLicenceAndKeepsACustomCloud() {
        val scenario = open()
        click("Cloud")
        field("User name").performTextReplacement("user@example.com")
        // Typed key by key: a space inside the password stays.
        field("Password").performTextReplacement("my ")
        field("Password").performTextInput("pw")
        // Waits for any status, then checks that no licence date is shown for this account.
        waitFor("Connection status: ", substring = true)
        assertFalse(shown("Valid until", substring = true))
        click("PRO cloud")
        // The cloud type is chosen from a menu: the current value opens it, and "Custom cloud" is
        // picked.
        click("Custom cloud")
        field("Cloud URL").performTextReplacement(server.url())
        field("Home Wi-Fi SSIDs (comma separated)").performTextReplacement("HomeNet")
        save(scenario)
        val saved = stored().projects.getValue("default")
        assertEquals(CloudType.CUSTOM, saved.cloudType)
        assertEquals(server.url(), saved.cloudUrl)
        assertEquals("HomeNet", saved.cloudWlanSsids)
        assertEquals("user@example.com", saved.cloudUsername)
        // The user name, password, cloud URL and SSIDs typed on the cloud tab are all saved with
        // the CUSTOM type.
        assertEquals("my pw", saved.cloudPassword)
    }

    @Test fun s4_applicationTabListsTheServersVisProjects() {
        server.setVisProjects("vis-2.0", "main", "kitchen")
        val scenario = open()
        click("Application")
        // The project field turns into a picker once the list has come.
        compose.waitUntil(15_000) {
            // The picker's field shows "main" with the Disabled property once the project list has
            // come.
            compose.onAllNodes(hasText("main") and SemanticsMatcher.keyIsDefined(SemanticsProperties.Disabled))
                .fetchSemanticsNodes().isNotEmpty()
        }
        // Clicking the current value opens the list, where kitchen is chosen.
        click("main")
        click("kitchen")
        field("Postfix").performTextReplacement("#a")
        save(scenario)
        val saved = stored().projects.getValue("default")
        assertEquals("kitchen", saved.appProjectName)
        assertEquals("#a", saved.appPostfix)
    }

    // The colour picker draws into bitmaps, which need Robolectric's native graphics.
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun s5_othersTabEditsGlobalAndProjectFields() {
        val scenario = open()
        click("Others")
        click("Theme")
        click("Dark")
        field("Device name").performTextReplacement("Panel 1")
        click("Screen orientation")
        click("Landscape")
        // switchOf finds the switch that belongs to the label it is given.
        switchOf("Keep screen awake").performClick()
        click("Status bar colour")
        switchOf("Manual").performClick()
        // The colour is entered as #AARRGGBB and is expected to be saved exactly as typed.
        dialogField().performTextReplacement("#FF112233")
        compose.onNodeWithText("OK").performClick()
        // Stepped three times from 1.0, the scale shows 1.3, not the float's 1.3000001.
        repeat(3) { tap(compose.onAllNodesWithContentDescription("Increase")[0]) }
        field("Initial scale (portrait)").assertTextContains("1.3")
        save(scenario)
        val saved = stored()
        assertEquals(true, saved.darkMode)
        assertEquals("Panel 1", saved.deviceName)
        with(saved.projects.getValue("default")) {
            assertEquals(Orientation.LANDSCAPE, othersOrientation)
            assertTrue(othersKeepAwake)
            assertEquals("#FF112233", othersStatusBarColor)
        }
    }

    @Test fun s6_projectsAreAddedRenamedAndDeleted() {
        open()
        clickDesc("Add project")
        dialogField().performTextReplacement("Flat")
        compose.onNodeWithText("OK").performClick()
        // Adding a project is expected to store it and select it without Save. storedWhen waits
        // until the stored settings hold two projects.
        val added = storedWhen { it.projects.size == 2 }
        assertEquals(setOf("default", "Flat"), added.projects.keys)
        assertEquals("Flat", added.selectedProject)

        clickDesc("Rename project")
        dialogField().performTextReplacement("Office")
        compose.onNodeWithText("OK").performClick()
        // Renaming replaces the key, so "Flat" is gone and "Office" is there.
        assertEquals(setOf("default", "Office"), storedWhen { "Flat" !in it.projects }.projects.keys)

        clickDesc("Delete project")
        compose.onNodeWithText("Delete").performClick()
        val left = storedWhen { it.projects.size == 1 }
        assertEquals(setOf("default"), left.projects.keys)
        // After the delete only "default" is left, and it becomes the selected project again.
        assertEquals("default", left.selectedProject)
        // The last remaining project can't be deleted.
        compose.onNodeWithContentDescription("Delete project").assertIsNotEnabled()
    }

    @Test fun s6_selectingAProjectKeepsTheEditsOfTheOneLeft() {
        // A second project is added to the defaults, so the project menu has something to switch
        // to.
        open(settings().copy(projects = settings().projects + ("Flat" to Project(localUrl = "127.0.0.9"))))
        field("Username").performTextReplacement("admin")
        click("Default")
        click("Flat")
        // Switching away is expected to store the unsaved edit of the default project before Flat
        // is selected.
        assertEquals("admin", storedWhen { it.selectedProject == "Flat" }.projects.getValue("default").localUsername)
        // Flat's own local URL is shown after the switch.
        field("IP:Port").assertExists().also { compose.onNodeWithText("127.0.0.9").assertExists() }
    }

    @Test fun s7_saveShowsTheHintThenStoresSyncsAndCloses() {
        // suppressInfo is null, so the three-finger hint is shown on save.
        val scenario = open(settings(suppressInfo = null))
        field("IP:Port").performTextReplacement("127.0.0.1:1")
        compose.onNodeWithText("Save").assertIsEnabled().performClick()
        compose.onNodeWithText("Touch the screen with three fingers to open the settings.").assertExists()
        click("Do not show again")
        compose.onNodeWithText("OK").performClick()
        // closedWith gives the result the activity finished with, which is expected to be
        // RESULT_OK.
        assertEquals(Activity.RESULT_OK, closedWith(scenario))
        val saved = stored()
        assertEquals(true, saved.suppressOpenSettingsInfo)
        assertEquals("127.0.0.1:1", saved.projects.getValue("default").localUrl)
        // The single project gives one dynamic shortcut, with id project_default.
        assertEquals(listOf("project_default"), ShortcutManagerCompat.getDynamicShortcuts(app).map { it.id })
    }
}
