/*
 * Feeds data messages straight into IobFirebaseMessagingService.onMessageReceived and checks what
 * each produces: a posted notification with its title, text and buttons, a broadcast to the open
 * activity, filtering by device name, and state values written into a toggle widget's config.
 * storeSettings clears the settings store and saves one project with deviceName "Tab 1", the name
 * the device filter compares against. Results are read from Robolectric's notification manager,
 * broadcast list and app widget manager shadows.
 */
package com.selravel.visu.Notifications

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.selravel.visu.settings.Project
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.settings.UserSettings
import com.selravel.visu.settings.dataStore
import com.selravel.visu.widgets.ToggleWidgetReceiver
import com.selravel.visu.widgets.WidgetConfig
import com.selravel.visu.widgets.loadWidgetConfig
import com.selravel.visu.widgets.saveWidgetConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IobFirebaseMessagingServiceTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every read lists all notifications posted so far in the test.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before fun storeSettings() = runBlocking {
        app.dataStore.edit { it.clear() }
        // "Tab 1" is the device name that deviceFilterDropsMessageForAnotherDevice expects the
        // filter to match.
        SettingsManager(app).saveAllSettings(UserSettings(projects = mapOf("default" to Project()), deviceName = "Tab 1"))
    }

    private fun receive(vararg data: Pair<String, String>) {
        val bundle = Bundle().apply {
            // System.nanoTime gives each call its own message id, so no two received messages
            // share one.
            putString("google.message_id", "m-${System.nanoTime()}")
            data.forEach { (k, v) -> putString(k, v) }
        }
        // A new service is set up for each message and handed the bundle directly, without
        // Firebase delivery.
        Robolectric.setupService(IobFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(bundle))
    }

    @Test fun messageWithLinkAndActionsPostsNotificationWithButtons() {
        receive(
            "title" to "Door", "body" to "Front door open", "openUrl" to "https://example.org/cam",
            "actions" to """[{"buttonTitle":"Close","identifier":"close"},{"buttonTitle":"Ignore","identifier":"ignore"}]""",
        )
        val n = notifications.single()
        assertEquals("Door", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Front door open", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Because openUrl is set, "Open link" comes first, followed by one button for each actions
        // entry in list order.
        assertEquals(listOf("Open link", "Close", "Ignore"), n.actions.map { it.title.toString() })
        // The action button's intent goes to NotificationActionReceiver with the identifier.
        val intent = shadowOf(n.actions[1].actionIntent).savedIntent
        assertEquals("com.selravel.visu.NotificationActionReceiver", intent.component!!.className)
        assertEquals("close", intent.getStringExtra("identifier"))
        // The open activity is told of the message.
        val broadcast = shadowOf(app as android.app.Application).broadcastIntents.last { it.action == "com.selravel.visu.FCM_MESSAGE" }
        assertEquals("Front door open", broadcast.getStringExtra("body"))
        // A later message with buttons leaves the buttons of this one as they were.
        receive("title" to "Window", "body" to "Open", "actions" to """[{"buttonTitle":"Shut","identifier":"shut"}]""")
        // The first notification's intent for its Close button must still carry "close" after a
        // second message brings its own buttons.
        assertEquals("close", shadowOf(n.actions[1].actionIntent).savedIntent.getStringExtra("identifier"))
    }

    @Test fun deviceFilterDropsMessageForAnotherDevice() {
        receive("title" to "Hi", "body" to "for the kitchen", "devices" to """["Kitchen"]""")
        // Only "Kitchen" is listed, so nothing is posted for "Tab 1".
        assertTrue(notifications.isEmpty())
        receive("title" to "Hi", "body" to "for us", "devices" to """["Kitchen","Tab 1"]""")
        // single() also confirms that the earlier Kitchen-only message posted nothing.
        assertEquals("for us", notifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test fun stateInDataReachesTheWidgetsOfThatState() = runBlocking {
        // The widget has to be installed and bound under id 41 before a message can update it.
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(app, ToggleWidgetReceiver::class.java) }
        widgets.addInstalledProvider(info)
        widgets.addBoundWidget(41, info)
        saveWidgetConfig(app, 41, WidgetConfig(stateId = "lamp.on", currentValue = "false"))
        // Both the value and the ack arrive as strings. The config is expected to hold "true" as
        // the value and true as a Boolean ack.
        receive("id" to "lamp.on", "value" to "true", "ack" to "true")
        val config = loadWidgetConfig(app, 41)!!
        assertEquals("true", config.currentValue)
        assertTrue(config.currentAck)
    }
}
