package com.selravel.visu.widgets

import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import androidx.compose.ui.graphics.Color
import androidx.glance.ImageProvider
import androidx.glance.action.ActionParameters
import java.util.Locale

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
    val res = drawableRes(config.iconChoice)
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
