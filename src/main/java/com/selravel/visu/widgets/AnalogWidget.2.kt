package com.selravel.visu.widgets

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.ui.graphics.Color
import androidx.glance.action.ActionParameters
import android.graphics.Color as AndroidColor

// ── Analog Instrument Widget ────────────────────────────────────────────────
//   Halbkreis-Tachometer als Bitmap
// ───────────────────────────────────────────────────────────────────────────

private val APP_WIDGET_ID = ActionParameters.Key<Int>("appWidgetId")
private val DefaultBackground = Color(0xFF1565C0)
private val DefaultTrackBackground = Color(0xFF333333)

private fun formatValueOnly(config: WidgetConfig): String {
    var raw = config.currentValue.trim()
    if (raw.isEmpty()) return ""
    val number = raw.toDoubleOrNull()
    if (number != null) {
        raw = if (number == number.toLong().toDouble())
            number.toLong().toString()
        else
            "".format(number)
    }
    return raw
}

private fun progressRatio(w: WidgetConfig): Float {
    val v = w.currentValue.trim().toDoubleOrNull() ?: return 0f
    return when (w.stateUnit.trim()) {
        "%" -> (v / 100.0).coerceIn(0.0, 1.0).toFloat()
        else -> {
            val min = w.stateMin
            val max = w.stateMax
            if (min != null && max != null && max > min) ((v - min) / (max - min)).coerceIn(0.0, 1.0).toFloat() else 0f
        }
    }
}

private fun parseHexColor(hex: String): Color? {
    if (hex.isBlank()) return null
    return try {
        Color(AndroidColor.parseColor(if (hex.startsWith("#")) hex else "#$hex"))
    } catch (_: IllegalArgumentException) {
        null
    }
}

private fun drawHalfCircleGauge(widthPx: Int, heightPx: Int, ratio: Float, trackColor: Int, activeColor: Int, strokePx: Float): Bitmap {
    val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val inset = strokePx / 2f
    // Square bounds from the width so the arc stays circular
    val arcRect = RectF(inset, inset, widthPx - inset, widthPx - inset)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = strokePx; strokeCap = Paint.Cap.ROUND }
    paint.color = trackColor
    canvas.drawArc(arcRect, 180f, 180f, false, paint)
    val p = ratio.coerceIn(0f, 1f)
    if (p > 0f) { paint.color = activeColor; canvas.drawArc(arcRect, 180f, 180f * p, false, paint) }
    return bitmap
}
