package com.selravel.visu.widgets

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.compose
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.selravel.visu.settings.Project
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.settings.UserSettings
import com.selravel.visu.stubs.HomeServerStub
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** The home-server stand-in, settings pointing at it, and widgets bound as a launcher binds them. */
abstract class WidgetTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var server: HomeServerStub

    @Before fun startServer() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        server = HomeServerStub().start()
        store(Project(localUrl = server.url()))
    }

    @After fun stopServer() = server.stop()

    fun store(project: Project) = runBlocking {
        SettingsManager(app).saveAllSettings(UserSettings(projects = mapOf("default" to project)))
    }

    /**
     * Binds a widget of [receiver] with [config], then sends the launcher's first APPWIDGET_UPDATE
     * (its Glance session keeps Compose busy for a while: [update] = false leaves it out).
     */
    fun addWidget(receiver: Class<*>, config: WidgetConfig?, update: Boolean = true): Int {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, receiver) }
        widgets.addInstalledProvider(info)
        val id = nextId++
        widgets.addBoundWidget(id, info)
        if (config != null) runBlocking { saveWidgetConfig(app, id, config) }
        if (update) app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        idle()
        return id
    }

    fun idle(seconds: Long = 2) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    fun config(id: Int) = runBlocking { loadWidgetConfig(app, id)!! }

    fun glanceId(id: Int) = GlanceAppWidgetManager(app).getGlanceIdBy(id)

    /**
     * Runs the widget's provideGlance for [id] and returns the texts of the rendered views. It runs
     * on the main looper, as Glance's own sessions do, while the test keeps that looper running:
     * blocking the main thread on it sometimes never returned, and a pool thread raced Glance's
     * composition and sometimes rendered an empty tree.
     */
    fun render(widget: GlanceAppWidget, id: Int, size: DpSize = DpSize(200.dp, 150.dp)): List<String> {
        val glanceId = glanceId(id)
        val views = CoroutineScope(Dispatchers.Main).async { widget.compose(app, glanceId, size = size) }
        waitUntil { views.isCompleted }
        return texts(runBlocking { views.await() }.apply(app, FrameLayout(app)))
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** Polls [check] for up to [ms] milliseconds while the main looper runs. */
    fun waitUntil(ms: Long = 10_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!check()) {
            check(System.currentTimeMillis() < end) { "condition not met in $ms ms" }
            idle(1); Thread.sleep(20)
        }
    }

    companion object { private var nextId = 100 }
}
