/*
 * Renders a home-screen widget that shows one state value as a number tile, a horizontal bar, a
 * vertical bar or a half-circle gauge. provideGlance loads the stored per-widget config. It
 * rereads the value only when the stored one is blank or older than the cache TTL, and saves any
 * new value with a timestamp. It then passes that config into the composable tree. WidgetContent
 * sizes everything from the widget's exact size and picks one style renderer. The bar and gauge
 * styles take their fill fraction from progressRatio, every style formats its text through
 * ValueWithUnit, and the gauge draws its arc into a bitmap.
 */
package com.selravel.visu.widgets

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.Image
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.wrapContentHeight
import androidx.glance.layout.wrapContentWidth
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.selravel.visu.settings.SettingsManager
import kotlinx.coroutines.flow.first
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

/**
 * Analog-Widget: zeigt einen selraVel-State-Wert in einem von mehreren Styles:
 *
 *  - [AnalogStyle.NUMBER]         großer Wert + Einheit (Kachel)
 *  - [AnalogStyle.HORIZONTAL_BAR] Balken (links nach rechts)
 *  - [AnalogStyle.VERTICAL_BAR]   Balken steigt von unten nach oben
 *  - [AnalogStyle.HALF_CIRCLE]    Halbkreis-Tacho
 *
 * Farben: [WidgetConfig.backgroundColor] = Kachel-Hintergrund bzw. Füllung,
 * [WidgetConfig.inactiveColor]           = Hintergrund der Leiste/des Bogens.
 *
 * Einheit: Hat der State eine Einheit ([WidgetConfig.stateUnit]), wird sie
 * neben dem Wert angezeigt.
 *
 * Ein Tap auf das Widget löst [AnalogAction] aus.
 */
class AnalogWidget : GlanceAppWidget() {

    /**
     * Exact mode composes for the real widget size, so LocalSize in WidgetContent holds the actual
     * dimensions that all of the sizing math below scales from.
     */
    override val sizeMode: SizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // The Glance id is converted to the platform's integer widget id, because the config store
        // and the click action are both keyed by that integer.
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        // With no stored config, a default WidgetConfig is used. A blank stateId then makes
        // readFreshValue return null, so nothing is read or saved.
        var config = loadWidgetConfig(context, appWidgetId) ?: WidgetConfig()

        // Wert nur neu lesen, wenn keiner gespeichert ist oder er älter als
        // die Cache-TTL ist — sonst wird der gespeicherte Wert angezeigt.
        val cacheAge = System.currentTimeMillis() - config.currentValueTs
        // Example: a value stored 90 000 ms ago exceeds the 60 000 ms TTL, so it is reread; a
        // value stored 30 000 ms ago is shown as is.
        val fresh = if (config.currentValue.isBlank() || cacheAge > CACHE_TTL_MS) {
            readFreshValue(context, config)
        } else {
            null
        }
        // A null result, whether from skipping the read or from a failed read, keeps the previous
        // config unchanged and writes nothing back.
        if (fresh != null) {
            // The timestamp is reset to now, so the next update within the TTL reuses this value
            // instead of reading again.
            config = config.copy(
                currentValue = fresh,
                currentAck = true,
                currentValueTs = System.currentTimeMillis(),
            )
            // Saving before provideContent lets later updates see the new value and timestamp even
            // if this composition never runs.
            saveWidgetConfig(context, appWidgetId, config)
        }

        Log.d(
            "AnalogWidget",
            "render widget=$appWidgetId style=${config.analogStyle} " +
                "value='${config.currentValue}' unit='${config.stateUnit}' " +
                "writable=${config.stateWritable} ageMs=$cacheAge refreshed=${fresh != null}",
        )

        // The config is captured once here; a changed value shows up only through a later
        // provideGlance call.
        provideContent { WidgetContent(config = config, appWidgetId = appWidgetId) }
    }

    /** Aktuellen State-Wert lesen; null, wenn kein State, keine Einstellungen oder kein Projekt vorhanden ist. */
    private suspend fun readFreshValue(context: Context, config: WidgetConfig): String? {
        // Without a state id there is nothing to read, so the cached value, if any, stays on
        // screen.
        if (config.stateId.isBlank()) return null
        // runCatching turns any exception from reading the settings into null. first() suspends
        // until the settings flow emits once.
        val settings = runCatching { SettingsManager(context).userSettingsFlow.first() }.getOrNull()
            ?: return null
        // If the configured project id is not in the settings, the project stored under "default"
        // is used before giving up.
        val project = settings.projects[config.projectId]
            ?: settings.projects["default"]
            ?: return null
        return readSelravelStateForProject(project, config.stateId)
    }

    @Composable
    private fun WidgetContent(config: WidgetConfig, appWidgetId: Int) {
        // Touch-Signal: Das Lesen des Keys sorgt dafür, dass ein neuer
        // Zeitstempel im Preferences-State das Widget neu zeichnet.
        val prefs = currentState<Preferences>()
        val touchTs = prefs[STATE_TOUCH_KEY]

        // A blank or unparsable hex string falls back to the default colours, so the widget always
        // has a fill and a track colour.
        val bgColor = parseHexColor(config.backgroundColor) ?: DefaultBackground
        val trackColor = parseHexColor(config.inactiveColor) ?: DefaultTrackBackground
        // Text stays white in both day and night themes, because it sits on user-chosen fills
        // rather than on the system background.
        val textProvider = ColorProvider(day = Color.White, night = Color.White)

        val size = LocalSize.current
        // The label is shown only on widgets at least 90 dp tall. Below that, the full height goes
        // to the value graphic.
        val showLabel = config.label.isNotBlank() && size.height >= 90.dp
        val labelHeight = if (showLabel) 22.dp else 0.dp
        val drawWidth = size.width
        // Example: a 150 dp tall widget with a label leaves 128 dp of drawing height. The 24 dp
        // floor keeps renderers from getting a zero or negative height.
        val drawHeight = (size.height - labelHeight).coerceAtLeast(24.dp)
        // Schriftgröße dezent nach Kleinheit der Widget-Fläche abstufen
        val shortSide = minOf(drawWidth, drawHeight)
        // Example: a short side of 128 dp gives 20.48 sp, which is clamped to 20 sp; very small
        // widgets still get 11 sp.
        val labelSp = (shortSide.value * 0.16f).coerceIn(11f, 20f).sp

        // The whole widget area is clickable and passes the app widget id as a parameter, so the
        // callback knows which widget was tapped.
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .clickable(actionRunCallback<AnalogAction>(actionParametersOf(APP_WIDGET_ID to appWidgetId))),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = GlanceModifier.wrapContentWidth().wrapContentHeight(),
                horizontalAlignment = Alignment.Horizontal.CenterHorizontally,
            ) {
                // Exactly one style renderer is composed; each one receives the height that
                // remains after the label.
                when (config.analogStyle) {
                    AnalogStyle.NUMBER ->
                        NumberTile(config, drawWidth, drawHeight, bgColor, textProvider)
                    AnalogStyle.HORIZONTAL_BAR ->
                        HorizontalBarTile(config, drawWidth, drawHeight, bgColor, trackColor, textProvider)
                    AnalogStyle.VERTICAL_BAR ->
                        VerticalBarTile(config, drawWidth, drawHeight, bgColor, trackColor, textProvider)
                    AnalogStyle.HALF_CIRCLE ->
                        HalfCircleTile(config, drawWidth, drawHeight, bgColor, trackColor, textProvider)
                }
                if (showLabel) {
                    Spacer(modifier = GlanceModifier.height(2.dp))
                    Text(
                        text = config.label,
                        style = TextStyle(
                            color = textProvider,
                            fontSize = labelSp,
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                }
            }
        }
    }

    // ── Style: Zahl-Kachel ──────────────────────────────────────────

    @Composable
    private fun NumberTile(
        config: WidgetConfig,
        drawWidth: Dp,
        drawHeight: Dp,
        bgColor: Color,
        textProvider: ColorProvider,
    ) {
        // Example: a 150 × 120 dp area gives 120 × 0.86 = 103.2 dp, so the font is 26.8 sp and the
        // corner radius 22.7 dp.
        val tileSize = (minOf(drawWidth, drawHeight) * 0.86f).coerceIn(44.dp, 220.dp)
        val fontSp = (tileSize.value * 0.26f).coerceIn(13f, 48f).sp
        Box(
            modifier = GlanceModifier
                .size(tileSize)
                .background(ColorProvider(day = bgColor, night = bgColor))
                .cornerRadius(tileSize * 0.22f),
            contentAlignment = Alignment.Center,
        ) {
            ValueWithUnit(config, fontSp, textProvider)
        }
    }

    // ── Style: horizontaler Balken ──────────────────────────────────

    @Composable
    private fun HorizontalBarTile(
        config: WidgetConfig,
        drawWidth: Dp,
        drawHeight: Dp,
        bgColor: Color,
        trackColor: Color,
        textProvider: ColorProvider,
    ) {
        // Example: a 200 × 100 dp area gives a 184 × 50 dp bar with 20 sp text.
        val barWidth = (drawWidth * 0.92f).coerceIn(56.dp, 320.dp)
        val barHeight = (drawHeight * 0.5f).coerceIn(22.dp, 80.dp)
        val ratio = progressRatio(config)
        val fontSp = (barHeight.value * 0.4f).coerceIn(11f, 24f).sp

        // The outer box is the track. Its 2 dp padding leaves a 2 dp track rim around the fill,
        // which is why the fill height subtracts 4 dp.
        Box(
            modifier = GlanceModifier
                .size(barWidth, barHeight)
                .background(ColorProvider(day = trackColor, night = trackColor))
                .cornerRadius(10.dp)
                .padding(2.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Füllung links → rechts
            Box(
                modifier = GlanceModifier
                    .size(barWidth * ratio, barHeight - 4.dp)
                    .background(ColorProvider(day = bgColor, night = bgColor))
                    .cornerRadius(8.dp),
            ) {}
            // Wert + Einheit zentriert über dem Balken
            Box(modifier = GlanceModifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The value is overlaid on a full-width box, so it stays centred whatever the fill
                // fraction.
                ValueWithUnit(config, fontSp, textProvider)
            }
        }
    }

    // ── Style: vertikaler Balken (von unten nach oben) ──────────────

    @Composable
    private fun VerticalBarTile(
        config: WidgetConfig,
        drawWidth: Dp,
        drawHeight: Dp,
        bgColor: Color,
        trackColor: Color,
        textProvider: ColorProvider,
    ) {
        // Example: a 100 × 200 dp area gives a 40 × 184 dp bar with 12.8 sp text.
        val barWidth = (drawWidth * 0.4f).coerceIn(24.dp, 120.dp)
        val barHeight = (drawHeight * 0.92f).coerceIn(48.dp, 280.dp)
        val ratio = progressRatio(config)
        val fontSp = (barWidth.value * 0.32f).coerceIn(10f, 22f).sp

        // BottomCenter alignment anchors the fill to the bottom edge, so a larger ratio makes it
        // grow upward.
        Box(
            modifier = GlanceModifier
                .size(barWidth, barHeight)
                .background(ColorProvider(day = trackColor, night = trackColor))
                .cornerRadius(8.dp),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Füllung von unten nach oben
            Box(
                modifier = GlanceModifier
                    .size(barWidth, barHeight * ratio)
                    .background(ColorProvider(day = bgColor, night = bgColor))
                    .cornerRadius(8.dp),
            ) {}
            // Wert + Einheit als Overlay am unteren Rand
            ValueWithUnit(config, fontSp, textProvider)
        }
    }

    // ── Style: Halbkreis-Gauge (Bitmap-Zeichnung) ───────────────────

    @Composable
    private fun HalfCircleTile(
        config: WidgetConfig,
        drawWidth: Dp,
        drawHeight: Dp,
        bgColor: Color,
        trackColor: Color,
        textProvider: ColorProvider,
    ) {
        // Density is needed because the gauge is drawn as a bitmap in pixels, while the layout is
        // sized in dp.
        val density = LocalContext.current.resources.displayMetrics.density
        // The width is capped at 1.9 times the height, so the half circle, about half as tall as
        // it is wide, fits the available height.
        val gaugeWidth = minOf(drawWidth, drawHeight * 1.9f).coerceIn(80.dp, 320.dp)
        // Example: a 228 dp gauge gives 19.4 dp, clamped to a 16 dp stroke; the height is then 114
        // + 16 = 130 dp.
        val strokeWidth = (gaugeWidth.value * 0.085f).coerceIn(5f, 16f) // dp
        val gaugeHeight = (gaugeWidth.value * 0.5f + strokeWidth).dp
        val ratio = progressRatio(config)
        val fontSp = (gaugeWidth.value * 0.18f).coerceIn(13f, 32f).sp

        // Both pixel sizes are at least 1, because creating a bitmap with a zero dimension would
        // throw.
        val bitmap = drawHalfCircleGauge(
            widthPx = (gaugeWidth.value * density).toInt().coerceAtLeast(1),
            heightPx = (gaugeHeight.value * density).toInt().coerceAtLeast(1),
            ratio = ratio,
            trackColor = trackColor.toArgb(),
            activeColor = bgColor.toArgb(),
            strokePx = strokeWidth * density,
        )

        // Bottom-centre alignment places the value text in the open part of the arc, lifted by 6 %
        // of the gauge height.
        Box(
            modifier = GlanceModifier.size(gaugeWidth, gaugeHeight),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Image(
                provider = ImageProvider(bitmap),
                contentDescription = config.label.ifBlank { config.stateId },
                modifier = GlanceModifier.size(gaugeWidth, gaugeHeight),
            )
            // Wert + Einheit mittig in die Öffnung setzen
            Box(
                modifier = GlanceModifier.padding(bottom = gaugeHeight * 0.06f),
                contentAlignment = Alignment.Center,
            ) {
                ValueWithUnit(config, fontSp, textProvider)
            }
        }
    }

    // ── Gemeinsame Wert+Einheit-Darstellung ─────────────────────────

    /** Wert groß, Einheit (falls vorhanden) kleiner in gedimmter Farbe. */
    @Composable
    private fun ValueWithUnit(config: WidgetConfig, fontSize: TextUnit, textProvider: ColorProvider) {
        // The unit is trimmed, so a unit made only of spaces is not shown.
        val unit = config.stateUnit.trim()
        // Example: a 20 sp value gets an 11 sp unit; the unit size never drops below 8 sp.
        val unitSp = (fontSize.value * 0.55f).coerceAtLeast(8f).sp
        val mutedProvider = ColorProvider(
            day = Color.White.copy(alpha = 0.6f),
            night = Color.White.copy(alpha = 0.6f),
        )
        // Bottom alignment lines up the smaller unit text with the foot of the larger value text.
        Row(verticalAlignment = Alignment.Vertical.Bottom) {
            Text(
                text = formatValueOnly(config),
                style = TextStyle(
                    color = textProvider,
                    fontSize = fontSize,
                    fontWeight = FontWeight.Bold,
                ),
            )
            if (unit.isNotEmpty()) {
                Text(
                    text = " $unit",
                    style = TextStyle(
                        color = mutedProvider,
                        fontSize = unitSp,
                        fontWeight = FontWeight.Medium,
                    ),
                )
            }
        }
    }

    companion object {
        /** Preferences-Key für den Touch-Zeitstempel; wird in WidgetContent
         *  gelesen, damit Änderungen daran das Widget neu zeichnen. */
        val STATE_TOUCH_KEY = stringPreferencesKey("__lastPushTs")

        /** Maximales Alter eines gespeicherten Werts, bevor neu gelesen wird. */
        private const val CACHE_TTL_MS = 60_000L
    }
}

// ── Analog Instrument Widget ────────────────────────────────────────────────
//   Halbkreis-Tachometer als Bitmap
// ───────────────────────────────────────────────────────────────────────────

private val DefaultTrackBackground = Color(0xFF333333)

/**
 * Turns the value into display text, and returns an empty string for a blank value.
 */
private fun formatValueOnly(config: WidgetConfig): String {
    var raw = config.currentValue.trim()
    if (raw.isEmpty()) return ""
    val number = raw.toDoubleOrNull()
    if (number != null) {
        // Whole numbers drop the decimal part, for example "21.0" becomes "21". Non-numeric values
        // are returned trimmed but otherwise unchanged.
        raw = if (number == number.toLong().toDouble())
            number.toLong().toString()
        else
            "".format(number)
    }
    return raw
}

/**
 * Returns the fill fraction from 0 to 1. A non-numeric value gives 0, so bars stay empty and the
 * gauge shows only its track.
 */
internal fun progressRatio(config: WidgetConfig): Float {
    val v = config.currentValue.trim().toDoubleOrNull() ?: return 0f
    // Example: with unit "%", a value of 45 gives 0.45 and a value of 150 is clamped to 1.0; the
    // min/max range is ignored.
    return when (config.stateUnit.trim()) {
        "%" -> (v / 100.0).coerceIn(0.0, 1.0).toFloat()
        else -> {
            val min = config.stateMin
            val max = config.stateMax
            // Example: min 10, max 30 and value 25 give 15 / 20 = 0.75. A missing bound, or max
            // not above min, gives 0.
            if (min != null && max != null && max > min) ((v - min) / (max - min)).coerceIn(0.0, 1.0).toFloat() else 0f
        }
    }
}

/**
 * Draws the gauge track and the active arc into a fresh ARGB bitmap whose height covers only the
 * upper half of the circle.
 */
private fun drawHalfCircleGauge(widthPx: Int, heightPx: Int, ratio: Float, trackColor: Int, activeColor: Int, strokePx: Float): Bitmap {
    val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val inset = strokePx / 2f
    // Square bounds from the width so the arc stays circular
    val arcRect = RectF(inset, inset, widthPx - inset, widthPx - inset)
    // Round caps stick out by half a stroke past each arc end; the extra stroke of bitmap height
    // keeps them inside.
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = strokePx; strokeCap = Paint.Cap.ROUND }
    paint.color = trackColor
    // A start of 180° with a 180° sweep runs clockwise from the left end over the top to the right
    // end.
    canvas.drawArc(arcRect, 180f, 180f, false, paint)
    val p = ratio.coerceIn(0f, 1f)
    // The active arc is skipped at 0, because a round cap would still draw a dot for a zero-length
    // sweep.
    if (p > 0f) { paint.color = activeColor; canvas.drawArc(arcRect, 180f, 180f * p, false, paint) }
    return bitmap
}
