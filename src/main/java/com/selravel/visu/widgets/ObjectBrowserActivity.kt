package com.selravel.visu.widgets

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.FragmentActivity
import com.selravel.visu.settings.Languages
import com.selravel.visu.settings.SettingsManager
import com.selravel.visu.ui.theme.SelraVelVisuTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Full-screen object browser.
 *
 * Two modes via extras:
 * - browse (default).
 * - pick ([EXTRA_PICK_STATE]): tap a STATE row → RESULT_OK with [EXTRA_RESULT_STATE_ID].
 *
 * The project is taken from [EXTRA_PROJECT_ID], otherwise the selected project from the saved
 * settings is used; if that is unknown, the "default" project is used.
 */
class ObjectBrowserActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Set before any other step so the early finish below and a back press without a pick both
        // report RESULT_CANCELED.
        setResult(RESULT_CANCELED)   // back-out without a tap → Canceled

        val pickState = intent.getBooleanExtra(EXTRA_PICK_STATE, false)
        val extraProjectId = intent.getStringExtra(EXTRA_PROJECT_ID)
        // Blocks the main thread until the first settings value arrives, because the project must
        // be known before setContent. Settings are read once, so later changes are not reflected.
        val settings = runBlocking { SettingsManager(this@ObjectBrowserActivity).userSettingsFlow.first() }
        val projectId = extraProjectId ?: settings.selectedProject
        // With neither the requested project nor "default", the activity finishes with the
        // canceled result and skips setContent.
        val project = (settings.projects[projectId] ?: settings.projects["default"])
            ?: run { finish(); return }
        // Every locale other than DE and RU falls back to English.
        val lang = when (settings.locale) {
            Languages.DE -> "de"
            Languages.RU -> "ru"
            else -> "en"
        }

        setContent {
            SelraVelVisuTheme(settings.darkMode) {
                ObjectBrowserScreen(
                    project,
                    lang,
                    pickState,
                    ::finish,
                    { id ->
                        setResult(RESULT_OK, Intent().putExtra(EXTRA_RESULT_STATE_ID, id))
                        // The result is set before finish so the caller receives the picked id.
                        finish()
                    },
                )
            }
        }
    }

    companion object {
        /** Boolean extra: pick mode; false = browse mode. */
        const val EXTRA_PICK_STATE = "com.selravel.visu.browser.PICK_STATE"

        /** String extra: the project to browse. Optional — without it the selected project
         *  from the saved settings is used. */
        const val EXTRA_PROJECT_ID = "com.selravel.visu.browser.PROJECT_ID"

        /** String extra in the RESULT_OK intent: the picked state id. */
        const val EXTRA_RESULT_STATE_ID = "com.selravel.visu.browser.RESULT_STATE_ID"
    }
}
