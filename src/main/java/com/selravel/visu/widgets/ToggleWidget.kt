package com.selravel.visu.widgets

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.ColorFilter
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalSize
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.size
import androidx.glance.layout.wrapContentHeight
import androidx.glance.layout.wrapContentWidth
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import com.selravel.visu.settings.SettingsManager
import kotlinx.coroutines.flow.first

class ToggleWidget : GlanceAppWidget() {

    /**
     * Exact mode makes LocalSize report the real widget size that the tile sizing below depends
     * on.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    companion object {
        /**
         * Cache duration for [WidgetConfig.currentValue] / [WidgetConfig.currentValueTs].
         * Within the TTL the cached value is reused instead of reading the state again.
         */
        private const val CACHE_TTL_MS = 60_000L

        /** DataStore key read by the widget content so that its updates trigger a recomposition. */
        val STATE_TOUCH_KEY: Preferences.Key<String> = stringPreferencesKey("__lastPushTs")
    }

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        var config = loadWidgetConfig(context, appWidgetId) ?: WidgetConfig()

        val ageMs = System.currentTimeMillis() - config.currentValueTs
        // A negative age, from the clock moving back, is never over the TTL, so the cached value
        // is kept.
        val needsRefresh = config.currentValue.isBlank() || ageMs > CACHE_TTL_MS

        val fresh = if (needsRefresh) readFreshValue(context, config) else null
        // On a failed or skipped read, the cached value and timestamp stay as they are, so the
        // next render tries again.
        if (fresh != null) {
            config = config.copy(
                currentValue = fresh,
                currentAck = true,
                currentValueTs = System.currentTimeMillis(),
            )
            // Persist the refreshed cache.
            saveWidgetConfig(context, appWidgetId, config)
        }

        Log.d(
            "ToggleWidget",
            "render widget=$appWidgetId label='${config.label}' " +
                "iconChoice=${config.iconChoice} iconData=${config.iconData.length}b " +
                "bg=${config.backgroundColor} currentValue='${config.currentValue}' " +
                "ack=${config.currentAck} ageMs=$ageMs refreshed=${fresh != null} " +
                "looksLikeOn=${looksLikeOn(config.currentValue, config)}",
        )
        provideContent {
            WidgetContent(config, appWidgetId)
        }
    }

    /**
     * Fetch the freshest value for this widget's datapoint. Returns null if the state id is blank
     * or the settings or the project can't be resolved.
     */
    private suspend fun readFreshValue(context: Context, config: WidgetConfig): String? {
        if (config.stateId.isBlank()) return null
        // Any failure reading settings becomes null, so rendering falls back to the cached value
        // instead of throwing.
        val settings = runCatching { SettingsManager(context).userSettingsFlow.first() }.getOrNull()
            ?: return null
        // An unknown project id falls back to the "default" project.
        val project = settings.projects[config.projectId]
            ?: settings.projects["default"]
            ?: return null
        return readSelravelStateForProject(project, config.stateId)
    }

    @Composable
    private fun WidgetContent(config: WidgetConfig, appWidgetId: Int) {
        // Read the touch key so that updates of it trigger a recomposition.
        val touchTs = currentState(STATE_TOUCH_KEY)
        val bgColor = parseHexColor(config.backgroundColor) ?: DefaultBackground
        // Without an inactive color, "off" uses the active color at 35% alpha.
        val inactiveBg = parseHexColor(config.inactiveColor)
            ?: bgColor.copy(alpha = 0.35f)
        // Derive the "on" flag from currentValue.
        val isOn = config.currentValue.isNotBlank() &&
            looksLikeOn(config.currentValue, config) == true
        val effectiveBg = if (isOn) bgColor else inactiveBg

        // Icon provider plus whether it should be tinted.
        val iconInfo: Pair<ImageProvider, Boolean>? = resolveIconProvider(config)
        // Icon tint and label share one white for light and dark themes.
        val tintProvider = ColorProvider(Color.White, Color.White)

        // The whole widget area is the tap target. The app widget id is passed so ToggleAction can
        // find this widget's config.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .clickable(
                    actionRunCallback<ToggleAction>(
                        actionParametersOf(
                            APP_WIDGET_ID to appWidgetId,
                        )
                    )
                ),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = GlanceModifier.wrapContentWidth().wrapContentHeight(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val size = LocalSize.current
                // Labels only show on widgets at least 90dp tall. Shorter widgets give the whole
                // height to the tile.
                val hasLabel = config.label.isNotBlank() && size.height >= 90.dp
                // Reserve the label row so the tile and the label fit into the widget height.
                val labelHeightReservation = if (hasLabel) 22.dp else 0.dp
                val usableHeight = size.height - labelHeightReservation
                // Tile edge is 82% of the smaller of width and label-free height, clamped to
                // 40–220dp. For a 200×150dp widget with a label: 150 − 22 = 128, min(200, 128) ×
                // 0.82 = 104.96dp, giving a 65.07dp icon, a 27.29dp radius and a 20.99sp label.
                val tileSize = (minOf(size.width, usableHeight) * 0.82f)
                    .coerceIn(40.dp, 220.dp)
                // Icon and corner radius scale with the tile size.
                val iconSize = tileSize * 0.62f
                val cornerRadius = tileSize * 0.26f
                val labelFontSp = (tileSize.value * 0.20f).coerceIn(11f, 22f).sp
                Box(
                    modifier = GlanceModifier
                        .size(tileSize)
                        .background(ColorProvider(effectiveBg, effectiveBg))
                        .cornerRadius(cornerRadius),
                    contentAlignment = Alignment.Center,
                ) {
                    // Without an icon, the tile still renders as a plain colored square.
                    if (iconInfo != null) {
                        val (imgProvider, tintable) = iconInfo
                        // A blank label falls back to the state id as the accessibility text.
                        Image(
                            provider = imgProvider,
                            contentDescription = if (config.label.isBlank()) config.stateId else config.label,
                            modifier = GlanceModifier.size(iconSize),
                            colorFilter = if (tintable) ColorFilter.tint(tintProvider) else null,
                        )
                    }
                }
                if (hasLabel) {
                    Spacer(modifier = GlanceModifier.height(2.dp))
                    Text(
                        text = config.label,
                        style = TextStyle(
                            color = tintProvider,
                            fontSize = labelFontSp,
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                }
            }
        }
    }
}
