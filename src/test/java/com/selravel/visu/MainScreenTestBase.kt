package com.selravel.visu

import android.app.Application
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.selravel.visu.settings.Project
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.settings.UserSettings
import com.selravel.visu.stubs.HomeServerStub
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

/** Ends the shown biometric prompt with an error, the way the system's prompt reports one. */
fun biometricError(activity: androidx.fragment.app.FragmentActivity, code: Int) {
    val model = androidx.lifecycle.ViewModelProvider(activity)[androidx.biometric.BiometricViewModel::class.java]
    val provider = model.javaClass.getDeclaredMethod("getAuthenticationCallbackProvider").apply { isAccessible = true }.invoke(model)!!
    val callback = provider.javaClass.getDeclaredMethod("getBiometricCallback").apply { isAccessible = true }.invoke(provider)
    (callback as android.hardware.biometrics.BiometricPrompt.AuthenticationCallback).onAuthenticationError(code, "error $code")
    shadowOf(Looper.getMainLooper()).idle()
}

/** The home-server stand-in, stored settings, and MainActivity started the way Android starts it. */
abstract class MainScreenTestBase {
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var stub: HomeServerStub
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    @Before fun startStub() {
        // The host's part: Android creates the manifest's providers (Firebase's) before the app runs.
        if (FirebaseApp.getApps(app).isEmpty()) Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.selravel.visu.firebaseinitprovider")
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // Frames only as the clock is moved: the spinner's endless animation would otherwise keep idle() busy.
        ShadowChoreographer.setPaused(true)
        if (System.getenv("VISU_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out
        stub = HomeServerStub().start()
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 200)
    }

    @After fun stopStub() {
        // Stopped first, so requests still running fail at once and their callbacks run in close().
        stub.stop()
        close()
        ShadowChoreographer.setPaused(false)
    }

    fun close() {
        if (::controller.isInitialized) runCatching { controller.pause().stop().destroy() }
        // Compose's AndroidUiDispatcher.Main outlives the activity: its pending callback must run now,
        // or Robolectric drops it and the dispatcher stalls for every later test.
        repeat(5) { runCatching { idle(50) }; Thread.sleep(20) }
    }

    fun local(vararg changes: (Project) -> Project): Project =
        changes.fold(Project(localUrl = stub.url())) { p, change -> change(p) }

    fun store(vararg projects: Pair<String, Project>, selected: String = projects.first().first, protectStartup: Boolean = false) =
        runBlocking {
            SettingsManager(app).saveAllSettings(
                UserSettings(projects = mapOf(*projects), selectedProject = selected, deviceName = "Tab 1", protectStartup = protectStartup)
            )
        }

    /** Starts MainActivity as Android does; beforeScreen sees it created, before its screen is shown. */
    fun launch(vararg projects: Pair<String, Project>, beforeScreen: (MainActivity) -> Unit = {}): MainActivity {
        if (projects.isNotEmpty()) store(*projects)
        controller = Robolectric.buildActivity(MainActivity::class.java).create()
        beforeScreen(activity)
        controller.start().postCreate(null).resume().visible()
        return activity
    }

    fun idle(ms: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    fun waitUntil(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms; screen: ${texts()} views: ${views(activity.window.decorView).map { it.javaClass.simpleName }}" }
            idle()
            Thread.sleep(5)
        }
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun roots(): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    private fun nodes(): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return roots().flatMap { views(it) }.filterIsInstance<ViewRootForTest>().flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    fun texts(): List<String> =
        if (!::controller.isInitialized) emptyList()
        else nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList() }

    fun click(text: String) {
        val node = nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true && n.config.getOrNull(SemanticsActions.OnClick) != null }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun webView(): WebView? = views(activity.window.decorView).filterIsInstance<WebView>().firstOrNull()

    fun loadedUrl(): String? = webView()?.let { shadowOf(it).lastLoadedUrl }

    fun awaitPage(): WebView {
        waitUntil { loadedUrl() != null }
        return webView()!!
    }

    /** Tells the page's client the page finished (Robolectric's WebView loads nothing); gives the JS it then ran. */
    fun finishPage(wv: WebView): String {
        shadowOf(wv).webViewClient.onPageFinished(wv, loadedUrl())
        return shadowOf(wv).lastEvaluatedJavascript
    }

    /** The report POSTs to {base}/state/cloud.N.remote.command, as name to body. */
    fun reports(): List<Pair<String, org.json.JSONObject>> =
        stub.posts().filter { it.path().endsWith(".remote.command") }
            .map { org.json.JSONObject(it.body()) }.map { it.getString("name") to it }
}
