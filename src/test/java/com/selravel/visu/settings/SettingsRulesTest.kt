/*
 * Checks the settings rules at two levels: pure functions (project name validation, QR parsing,
 * choosing a server address by subnet, prefix-to-mask conversion) are called directly, while the
 * UI rules drive SettingsActivity through SettingsTestBase, which stores settings, launches the
 * screen and reads back what was saved. The QR test encodes a payload, draws it as a QR code and
 * feeds the pixels to QrCodeAnalyzer through reflection proxies of ImageProxy, so the same
 * analyzer the camera uses does the decoding. SettingsResultTest uses MainScreenTestBase to show
 * that MainActivity starts SettingsActivity for a result and is recreated when RESULT_OK comes
 * back.
 */
package com.selravel.visu.settings

import android.app.Activity
import android.util.Base64
import androidx.camera.core.ImageProxy
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.selravel.visu.MainActivity
import com.selravel.visu.MainScreenTestBase
import com.selravel.visu.R
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** The rules behind the settings jobs: project limits and names, the dirty check, the URL hint, QR import. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest : SettingsTestBase() {

    /**
     * validateProjectName gives a string resource id for the first broken rule or null when the
     * name is accepted; the third argument is the name currently being edited.
     */
    @Test fun projectNamesAreChecked() {
        val names = setOf("default", "Flat")
        assertEquals(R.string.project_error_name_empty, validateProjectName("  ", names, null))
        assertEquals(R.string.project_error_name_reserved, validateProjectName("default", names, null))
        // " Flat " is trimmed before the comparison, so it collides with the existing "Flat".
        assertEquals(R.string.project_error_name_duplicate, validateProjectName(" Flat ", names, null))
        // Renaming a project to its own current name is allowed, because the edited name is
        // excluded from the duplicate check.
        assertNull(validateProjectName("Flat", names, "Flat"))
        assertNull(validateProjectName("Office", names, null))
    }

    /**
     * Choosing the reserved name shows its error inside the dialog, and the store still holds only
     * "default".
     */
    @Test fun aRejectedNameKeepsTheDialogOpenAndSavesNothing() {
        open()
        clickDesc("Add project")
        dialogField().performTextReplacement("default")
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("This name is reserved.").assertExists()
        assertEquals(setOf("default"), stored().projects.keys)
    }

    @Test fun atMostThreeProjects() {
        // "two" holds default and Flat; adding Office gives three projects, which must disable the
        // add button.
        val two = settings().projects + ("Flat" to Project(localUrl = "127.0.0.2"))
        open(settings().copy(projects = two + ("Office" to Project(localUrl = "127.0.0.3"))))
        compose.onNodeWithContentDescription("Add project").assertIsNotEnabled()
    }

    /**
     * Save is enabled only while the edited values differ from the stored ones; typing "admin"
     * enables it, and clearing the field back to the stored empty username disables it again.
     */
    @Test fun saveIsOfferedOnlyWhileSomethingDiffers() {
        open()
        compose.onNodeWithText("Save").assertIsNotEnabled()
        field("Username").performTextReplacement("admin")
        compose.onNodeWithText("Save").assertIsEnabled()
        field("Username").performTextReplacement("")
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("Close").assertExists()
    }

    /**
     * Switching from Local to Cloud and back must not discard the typed username.
     */
    @Test fun switchingTabsKeepsUnsavedEdits() {
        open()
        field("Username").performTextReplacement("admin")
        click("Cloud")
        click("Local")
        compose.onNodeWithText("admin").assertExists()
    }

    /**
     * The second project has no local URL, so saving is refused with a message naming it; after OK
     * the screen stays open on that project and nothing is written, so the default project's
     * username stays empty.
     */
    @Test fun aProjectWithoutLocalUrlBlocksSavingAndIsShown() {
        val scenario = open(settings().copy(projects = settings().projects + ("Flat" to Project())))
        field("Username").performTextReplacement("admin")
        click("Save")
        compose.onNodeWithText("Please enter the local URL for project \"Flat\".").assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Flat").assertExists()
        scenario.onActivity { assertTrue(!it.isFinishing) }
        assertEquals("", stored().projects.getValue("default").localUsername)
    }

    @Test fun cancelWithTheHintClosesWithoutSaving() {
        // suppressInfo = null means the info hint has not been dismissed, so Cancel shows it and
        // OK on the hint closes the screen.
        val scenario = open(settings(suppressInfo = null))
        field("Username").performTextReplacement("admin")
        click("Cancel")
        compose.onNodeWithText("OK").performClick()
        assertEquals(Activity.RESULT_CANCELED, closedWith(scenario))
        assertEquals("", stored().projects.getValue("default").localUsername)
    }

    @Test fun qrPictureIsDecodedAndParsed() {
        val payload = "iotConfig|port:8082|ips:10.0.0.5/255.255.255.0|cu:cloud@example.com|cp:pw|auth:true|https:true"
        val text = decodePicture(Base64.encodeToString(payload.toByteArray(), Base64.NO_WRAP))
        val decoded = String(Base64.decode(text, Base64.DEFAULT))
        assertEquals(LocalConnectionSettings(true, "https://10.0.0.5:8082", "cloud@example.com", "pw"), parseQRCode(decoded))
        // A payload without addresses, or text that is not an iotConfig payload, gives the empty
        // LocalConnectionSettings().
        assertEquals(LocalConnectionSettings(), parseQRCode("iotConfig|port:8082"))
        assertEquals(LocalConnectionSettings(), parseQRCode("something else"))
    }

    @Test fun theServerAddressInTheDevicesSubnetIsChosen() {
        val servers = listOf(IpAddress("10.0.0.5", "255.255.255.0"), IpAddress("192.168.1.20", "255.255.255.0"))
        assertEquals(servers[1], findReachableIP(servers, listOf(IpAddress("192.168.1.33", "255.255.255.0"))))
        assertEquals(servers[0], findReachableIP(servers, listOf(IpAddress("172.16.0.2", "255.255.0.0"))))
        // A prefix of 20 is two full octets plus four bits, and 11110000 is 240, so the mask is
        // 255.255.240.0.
        assertEquals("255.255.240.0", prefixLengthToSubnetMask(20))
    }

    /** Draws the text as a QR picture and hands its luminance to the scanner's analyzer as one camera frame. */
    private fun decodePicture(text: String): String? {
        // A 240 by 240 module matrix is produced for the text.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        // Row-major luminance bytes: index i maps to x = i % width and y = i / width, set modules
        // become 0 (black) and the others 255 (white).
        val pixels = ByteArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) 0 else 255.toByte()
        }
        // The plane answers getBuffer with the pixels and getRowStride with the width; any other
        // method, such as the pixel stride, returns 1.
        val plane = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy.PlaneProxy::class.java)) { _, m, _ ->
            when (m.name) { "getBuffer" -> ByteBuffer.wrap(pixels); "getRowStride" -> matrix.width; else -> 1 }
        }
        // The image reports one plane plus the matrix width and height; every other ImageProxy
        // method returns null.
        val image = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, m, _ ->
            when (m.name) {
                "getPlanes" -> arrayOf(plane as ImageProxy.PlaneProxy)
                "getWidth" -> matrix.width
                "getHeight" -> matrix.height
                else -> null
            }
        } as ImageProxy
        var result: String? = null
        // result stays null unless the analyzer calls back during analyze.
        QrCodeAnalyzer { result = it }.analyze(image)
        return result
    }
}

/** The main screen starts the settings and recreates itself when they come back saved. */
@RunWith(RobolectricTestRunner::class)
class SettingsResultTest : MainScreenTestBase() {
    /**
     * Launches the main screen with one local project, then opens settings and checks what was
     * started for a result.
     */
    @Test fun mainScreenIsRecreatedOnResultOk() {
        val before: MainActivity = launch("default" to local())
        before.openSettings()
        val started = shadowOf(before).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, started.intent.component!!.className)
        // Unpausing the choreographer lets frames run so the recreation triggered by the result
        // can finish.
        ShadowChoreographer.setPaused(false)
        shadowOf(before).receiveResult(started.intent, Activity.RESULT_OK, null)
        idle()
        // controller now holds a different MainActivity instance, which shows that the screen was
        // recreated rather than reused.
        assertNotSame(before, controller.get())
    }
}
