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
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.glance.action.ActionParameters
import java.util.Locale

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

/** ActionParameters key used to identify which appWidgetId an action callback belongs to. */
internal val APP_WIDGET_ID = ActionParameters.Key<Int>("appWidgetId")

/** Fallback background colour of the widget. */
internal val DefaultBackground = Color(0xFF1565C0)

// ── Helpers ──────────────────────────────────────────────────────────────

/**
 * Resolves the [ImageProvider] to render for [config] plus a flag indicating
 * whether the source is a built-in drawable or a decoded bitmap (custom icon).
 *
 * @return `null` when no icon should be displayed; otherwise the provider and
 *   whether it came from a built-in drawable.
 */
internal fun resolveIconProvider(config: WidgetConfig): Pair<ImageProvider, Boolean>? {
    // A built-in drawable wins over any custom iconData; the true flag marks it as built-in.
    val res = config.iconChoice.drawableRes()
    if (res != null) return ImageProvider(res) to true
    // Reached only when no drawable matched; NONE then shows no icon even if iconData is set.
    if (config.iconChoice == WidgetIcon.NONE) return null
    // Undecodable custom data yields no icon instead of an error.
    val bitmap = decodeIconBase64(config.iconData) ?: return null
    return bitmap to false
}

/**
 * Decodes a hex color string like `#1A2B3C` or `#FF1A2B3C` (ARGB), with or
 * without the leading `#`, into a Compose [Color]. Returns `null` if the input
 * is blank or malformed so the caller can fall back to a sensible default.
 */
internal fun parseHexColor(hex: String): Color? {
    if (hex.isBlank()) return null
    return try {
        // parseColor needs the leading '#', so "1A2B3C" becomes "#1A2B3C"; six digits get full
        // alpha.
        val s = if (hex.startsWith("#")) hex else "#$hex"
        val argb = android.graphics.Color.parseColor(s)
        Color(argb)
    } catch (_: IllegalArgumentException) {
        null
    }
}

/**
 * Decodes a base64-encoded image into a Glance [ImageProvider] for a custom icon.
 *
 * @return `null` when [base64] is blank or decoding fails; logs a warning so
 *   the issue shows up in logcat without crashing the widget.
 */
private fun decodeIconBase64(base64: String): ImageProvider? {
    if (base64.isBlank()) return null
    return try {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        // decodeByteArray returns null for unrecognised image data, which is not logged; bad
        // base64 throws and is logged below.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        ImageProvider(bitmap)
    } catch (e: Exception) {
        Log.w("ToggleWidget", "Failed to decode icon: ${e.message}")
        null
    }
}

// ── Confirmation and inversion helpers ────────────────────────────────────────

/**
 * Decides whether a tap on the widget should be guarded by a confirmation dialog.
 *
 * Rules:
 *  - If [WidgetConfig.confirmationEnabled] is false: never confirm.
 *  - If [WidgetConfig.actionType] is [WidgetActionType.SET_VALUE]: always confirm.
 *  - Otherwise use [WidgetConfig.confirmationOn] to decide based on the current
 *    state value (BOTH always; BY_TRUE / BY_FALSE only when the on/off heuristic
 *    matches; a null heuristic result never confirms).
 *
 * @param value Current state value as a string.
 * @param config Widget configuration that controls the decision.
 * @return True when the user should see the confirmation dialog.
 */
fun shouldConfirm(value: String, config: WidgetConfig): Boolean {
    if (!config.confirmationEnabled) return false
    // Once confirmation is enabled, SET_VALUE always asks, whatever confirmationOn says.
    if (config.actionType == WidgetActionType.SET_VALUE) return true
    return when (config.confirmationOn) {
        ConfirmationTrigger.BOTH -> true
        // Comparing with true keeps an ambiguous (null) result from triggering a confirmation.
        ConfirmationTrigger.BY_TRUE -> looksLikeOn(value, config) == true
        ConfirmationTrigger.BY_FALSE -> looksLikeOn(value, config) == false
    }
}

/**
 * Heuristically decides whether a state value represents an "on" value.
 *
 * Tries, in order: well-known boolean strings, numeric vs. the range's midpoint,
 * and the two enum states (when exactly two are declared). Returns `null` when
 * none of these apply, in which case the caller treats the value as ambiguous.
 *
 * @param value Current state value as a string.
 * @param config Widget configuration with min/max/states used for the heuristic.
 * @return `true` for on-like values, `false` for off-like values, `null` when
 *   the heuristic is inconclusive.
 */
internal fun looksLikeOn(value: String, config: WidgetConfig): Boolean? {
    // Quotes are stripped so a JSON-style "\"true\"" matches the same as true.
    val v = value.trim().trim('"').lowercase()
    if (v in setOf("true", "1", "on")) return true
    if (v in setOf("false", "0", "off")) return false

    // "1" and "0" are handled above, so they never reach the midpoint test. With min 0 and max
    // 100, "60" is on, and "50" is off.
    v.toDoubleOrNull()?.let { num ->
        val min = config.stateMin; val max = config.stateMax
        // Without both bounds, a number falls through to the two-state check.
        if (min != null && max != null) return num > (min + max) / 2.0
    }

    if (config.stateStates.size == 2) {
        // The first declared state counts as off and the second as on.
        if (value == config.stateStates[0].value) return false
        if (value == config.stateStates[1].value) return true
    }
    return null
}

/**
 * Computes the value that the widget should write when the user taps it.
 *
 * Inversion strategy:
 *  - exactly two declared `stateStates`: the second one when the value equals
 *    the first, otherwise the first
 *  - boolean: `true`/`1`/`on` → "false", anything else → "true"
 *  - number: jump to the opposite end of the `[min, max]` range; if no range
 *    is known and the value is 0, return 1; otherwise return 0
 *  - other: only flip "true"/"false"
 *
 * @param current Current state value as a string (possibly quoted).
 * @param config Widget configuration with state type and optional range.
 * @return New value to write, or `null` when the value of an unknown state type
 *   is neither "true" nor "false".
 */
fun invertValue(current: String, config: WidgetConfig): String? {
    val v = current.trim().trim('"')

    // Two declared states take precedence over commonType. Any value other than the first,
    // including an unknown one, maps to the first.
    if (config.stateStates.size == 2) {
        val a = config.stateStates[0].value
        val b = config.stateStates[1].value
        return if (v == a) b else a
    }

    // For booleans, an unrecognised value becomes "true".
    return when (config.commonType) {
        "boolean" -> when (v.lowercase()) {
            "true", "1", "on" -> "false"
            "false", "0", "off" -> "true"
            else -> "true"
        }
        "number" -> {
            // A non-numeric value is treated as 0.
            val num = v.toDoubleOrNull() ?: 0.0
            val min = config.stateMin; val max = config.stateMax
            when {
                min != null && max != null -> {
                    // Jump to the opposite end of the range: max when at or below
                    // the midpoint, min otherwise.
                    val target = if (num <= (min + max) / 2.0) max else min
                    // With range 0..100, "50" gives "100" and "70" gives "0"; whole numbers print
                    // without ".0".
                    target.toCleanString()
                }
                // Without a range, 0 becomes "1" and any other number, such as 5, becomes "0".
                num == 0.0 -> "1"
                else -> "0"
            }
        }
        else -> when (v.lowercase()) {
            "true" -> "false"
            "false" -> "true"
            else -> null
        }
    }
}

/** Trims a trailing `.0` so whole-number doubles print as integers ("3" not "3.0"). */
private fun Double.toCleanString(): String =
    if (this == this.toLong().toDouble()) this.toLong().toString() else this.toString()
