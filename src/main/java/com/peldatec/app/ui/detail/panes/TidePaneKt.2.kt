package com.peldatec.app.ui.detail.panes

import android.graphics.Color as AndroidColor
import android.graphics.Paint as AndroidPaint
import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.unit.dp
import com.peldatec.app.data.model.PeakPoint
import com.peldatec.app.data.model.TidePoint
import java.util.Locale
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

private val PageBg = Color(0xFFFAFAFA)

private const val LabelR = 20
private const val LabelG = 20
private const val LabelB = 28
private const val LabelAlpha = 224

// Draws the interactive tide chart: the filled curve, grid, highlighted range bands,
// axis labels, peak markers and the current-time cursor.
private fun DrawScope.drawTideChart(
    scale: Float,
    sortedPoints: List<TidePoint>,
    curveStroke: Float,
    clipRanges: List<Pair<Double, Double>>,
    gridStroke: Float,
    sortedPeaks: List<PeakPoint>,
    markerRadius: Float,
    peakDotRadius: Float,
    peakTimeTextSize: Float,
    peakHeightTextSize: Float,
    hourTextSize: Float,
    nowHourOverride: Double?,
    currentHour: Double,
    heightPoints: List<TidePoint>,
    dashLength: Float,
    nowDotRadius: Float,
    nowMainTextSize: Float,
    minHeight: Double,
    maxHeight: Double,
    nowSubTextSize: Float,
) {
    val w = size.width
    val h = size.height
    val topPx = (140.dp * scale).toPx()
    val bottomPx = (30.dp * scale).toPx()
    val chartH = h - topPx - bottomPx

    val pad = 0.1f

    val scaled = sortedPoints.map { p ->
        Offset(
            x = xFor(w, p.minutes / 60.0),
            y = yFor(minHeight, maxHeight, topPx, pad, chartH, p.height),
        )
    }
    val curvePath = catmullRomPath(scaled)
    val fillPath = Path()
    fillPath.addPath(curvePath)
    fillPath.lineTo(w, h)
    fillPath.lineTo(0f, h)
    fillPath.close()
    drawPath(
        path = fillPath,
        brush = Brush.verticalGradient(
            colors = listOf(
                Color(0xFF5A96C8).copy(alpha = 0.55f),
                Color(0xFF78AFDC).copy(alpha = 0.28f),
                Color(0xFF78AFDC).copy(alpha = 0.0f),
            ),
            startY = topPx,
            endY = h,
        ),
    )

    // Cover the area above the curve with the page background
    val maskPath = Path()
    maskPath.addPath(curvePath)
    // This repaints everything above the curve with the page colour, trimming the gradient to the
    // area under the curve. It must come after the fill and before the stroke, grid and labels, or
    // it would cover them.
    maskPath.lineTo(w, 0f); maskPath.lineTo(0f, 0f); maskPath.close()
    drawPath(maskPath, PageBg)
    drawPath(
        curvePath,
        color = Color(0xFF5F98CD).copy(alpha = 0.82f),
        style = Stroke(width = curveStroke, join = StrokeJoin.Round),
    )

    // Redraw the wave in red over each highlighted range
    for ((startHour, endHour) in clipRanges) {
        val x1 = xFor(w, startHour)
        val x2 = xFor(w, endHour)
        // Ranges under about one pixel wide are skipped. A range whose end hour is before its
        // start gives a negative width and gets no red overlay here, even though inClipping below
        // treats it as wrapping past midnight.
        if (x2 - x1 <= 1f) continue
        // The clip limits the red stroke to the range's columns, so the blue curve shows on either
        // side.
        clipRect(x1, 0f, x2, h) {
            drawPath(
                curvePath,
                color = Color(0xFFFF3B30).copy(alpha = 0.55f),
                style = Stroke(width = curveStroke, join = StrokeJoin.Round),
            )
        }
    }

    listOf(6.0, 12.0, 18.0).forEach { hour ->
        val x = xFor(w, hour)
        drawLine(
            Color(0xFF3C5064).copy(alpha = 0.1f),
            Offset(x, topPx),
            Offset(x, topPx + chartH),
            strokeWidth = gridStroke,
        )
    }

    val nc = drawContext.canvas.nativeCanvas

    // X-axis hour labels
    val hourPaint = AndroidPaint().apply {
        isAntiAlias = true
        textSize = hourTextSize
        color = AndroidColor.argb(0x61, 0x32, 0x41, 0x50)
        textAlign = AndroidPaint.Align.CENTER
    }
    listOf(0.0 to "00", 6.0 to "06", 12.0 to "12", 18.0 to "18", 24.0 to "24").forEach { (hr, lbl) ->
        val cx = xFor(w, hr).coerceIn(20f, w - 20f)
        nc.drawText(lbl, cx, h - 4f, hourPaint)
    }

    // Peak markers + labels
    val peakTimePaint = AndroidPaint().apply {
        isAntiAlias = true
        textSize = peakTimeTextSize
        color = AndroidColor.argb(0xD9, 0x0D, 0x11, 0x17)
        typeface = Typeface.DEFAULT_BOLD
        textAlign = AndroidPaint.Align.CENTER
    }
    val peakHtPaint = AndroidPaint().apply {
        isAntiAlias = true
        textSize = peakHeightTextSize
        color = AndroidColor.argb(0x80, 0x32, 0x41, 0x50)
        textAlign = AndroidPaint.Align.CENTER
    }
    sortedPeaks.forEach { peak ->
        val x = xFor(w, peak.minutes / 60.0)
        val y = yFor(minHeight, maxHeight, topPx, pad, chartH, peak.height)
        drawCircle(Color(0xFF6EA2D0).copy(alpha = 0.78f), radius = markerRadius, center = Offset(x, y))
        drawCircle(Color(0xFFF8FCFF).copy(alpha = 0.94f), radius = peakDotRadius, center = Offset(x, y))
        // Peak labels are inset 30 px so centred text is not cut off at the edges. This needs w of
        // at least 60 px.
        val textX = x.coerceIn(30f, w - 30f)
        if (peak.isHigh) {
            val peakTextY = y - (16.dp * scale).toPx()
            nc.drawText(peak.time, textX, peakTextY, peakTimePaint)
            // Baselines run upward, with the time 16dp above the marker and the height one text
            // line plus 2 px above that.
            nc.drawText("%.1fm".format(Locale.ROOT, peak.height), textX, peakTextY - peakTimeTextSize - 2f, peakHtPaint)
        } else {
            // For low tides: draw label below unless it would be clipped by the bottom chart padding
            val t = y + (12.dp * scale).toPx() + peakTimeTextSize
            val htY = t + peakHeightTextSize
            val bottomLimit = h - bottomPx - hourTextSize - (8.dp * scale).toPx()
            // If the two lines below a low tide would run into the hour labels, they move above
            // the marker, as for a high tide.
            if (htY + 4f <= bottomLimit) {
                nc.drawText(peak.time, textX, t, peakTimePaint)
                nc.drawText("%.1fm".format(Locale.ROOT, peak.height), textX, htY + 2f, peakHtPaint)
            } else {
                val peakTextY = y - (16.dp * scale).toPx()
                nc.drawText(peak.time, textX, peakTextY, peakTimePaint)
                nc.drawText("%.1fm".format(Locale.ROOT, peak.height), textX, peakTextY - peakTimeTextSize - 2f, peakHtPaint)
            }
        }
    }

    // Current time marker
    val nowHour = nowHourOverride ?: currentHour
    val nowHeight = interpolateHeight(nowHour, heightPoints)
    val nowX = xFor(w, nowHour)
    val nowY = yFor(minHeight, maxHeight, topPx, pad, chartH, nowHeight)
    val progress = computeTideProgress(nowHour, sortedPeaks)
    val nh = nowHour.toInt()
    // The fractional hour is truncated, not rounded, so 13.755 shows as 13:45.
    val nm = ((nowHour - nh) * 60).toInt()
    val nowTimeStr = "%02d:%02d".format(nh, nm)
    val nowHtStr = "%.2f".format(Locale.ROOT, nowHeight)
    val nowTrendIcon = if (progress.isRising) "↑" else "↓"

    val nowTextX = nowX.coerceIn(60f, w - 60f)
    val nowMainPaint = AndroidPaint().apply {
        isAntiAlias = true
        textSize = nowMainTextSize
        color = AndroidColor.argb(LabelAlpha, LabelR, LabelG, LabelB)
        typeface = Typeface.DEFAULT_BOLD
        textAlign = AndroidPaint.Align.CENTER
    }
    val nowSubPaint = AndroidPaint().apply {
        isAntiAlias = true
        textSize = nowSubTextSize
        color = AndroidColor.argb(0xD9, 0xFF, 0x3B, 0x30)
        textAlign = AndroidPaint.Align.CENTER
    }

    // ── Now-indicator lines ────────────────────────────────────────────────────
    val markTop = (60.dp * scale).toPx()
    // The icon midpoint sits halfway between the label block and the marker. For example, markTop
    // 60 and nowY 200 give 130.
    val markY = (markTop + nowY) / 2f
    // is "now" inside one of the highlighted ranges? (a range may wrap past midnight)
    val inClipping = clipRanges.any { (a, b) ->
        if (b >= a) nowHour in a..b else nowHour >= a || nowHour <= b
    }
    // The gap is opened only when the fish icon will be drawn in it. Otherwise the dashes run
    // unbroken.
    val nowGap = if (inClipping) (11.dp * scale).toPx() else 0f
    val segStep = (4.dp * scale).toPx()
    val segStroke = (1.5.dp * scale).toPx()
    val segColor = Color(0xFFFF3B30).copy(alpha = 0.35f)
    // upper dashes: from below the labels down to the midpoint
    var sy = markTop
    // Subtracting gridStroke stops a final dash too short to see from being drawn just above the
    // gap.
    while (sy < markY - nowGap - gridStroke) {
        // The last dash is clipped so it never enters the gap.
        val ey = (sy + dashLength).coerceAtMost(markY - nowGap)
        drawLine(segColor, Offset(nowX, sy), Offset(nowX, ey), strokeWidth = segStroke)
        sy += dashLength + segStep
    }
    // lower dashes: midpoint → marker
    sy = markY + nowGap
    // Dashes stop at the marker's edge rather than its centre.
    while (sy < nowY - markerRadius) {
        val ey = (sy + dashLength).coerceAtMost(nowY - markerRadius)
        drawLine(segColor, Offset(nowX, sy), Offset(nowX, ey), strokeWidth = segStroke)
        sy += dashLength + segStep
    }

    if (inClipping) {
        // Small fish icon in the gap: outlined body, two tail strokes and an eye
        val iconColor = Color(0xFFFF3B30).copy(alpha = 0.72f)
        val bodyW = (12.dp * scale).toPx()
        val bodyH = (7.dp * scale).toPx()
        val bodyLeft = nowX - bodyW / 2f
        val iconStroke = (1.2.dp * scale).toPx()
        drawOval(
            iconColor,
            topLeft = Offset(bodyLeft, markY - bodyH / 2f),
            size = Size(bodyW, bodyH),
            style = Stroke(width = iconStroke),
        )
        // The two tail strokes fan out 4.5dp up and down from the body's left end.
        drawLine(
            iconColor,
            Offset(bodyLeft, markY),
            Offset(bodyLeft - (5.dp * scale).toPx(), markY - (4.5.dp * scale).toPx()),
            strokeWidth = iconStroke,
        )
        drawLine(
            iconColor,
            Offset(bodyLeft, markY),
            Offset(bodyLeft - (5.dp * scale).toPx(), (4.5.dp * scale).toPx() + markY),
            strokeWidth = iconStroke,
        )
        drawCircle(
            iconColor,
            radius = (1.1.dp * scale).toPx(),
            center = Offset((2.dp * scale).toPx() + nowX, markY - (1.5.dp * scale).toPx()),
        )
    }

    drawCircle(Color(0xFFFF3B30).copy(alpha = 0.9f), radius = markerRadius, center = Offset(nowX, nowY))
    drawCircle(Color.White, radius = nowDotRadius, center = Offset(nowX, nowY))
    // drawText takes a baseline, so adding the text size puts the top of the height label about
    // 10dp below the top of the view.
    nc.drawText("$nowHtStr" + "m", nowTextX, (10.dp * scale).toPx() + nowMainTextSize, nowMainPaint)
    nc.drawText(
        "$nowTimeStr  $nowTrendIcon ${progress.text}",
        nowTextX, (10.dp * scale).toPx() + nowMainTextSize + (22.dp * scale).toPx(), nowSubPaint
    )
}
