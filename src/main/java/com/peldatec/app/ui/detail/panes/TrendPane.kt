/*
 * Renders the tide trend pane of a detail screen in Jetpack Compose. TrendPane collects forecast,
 * loading, fishing score, VIP and selected-date state from DetailViewModel. Once at least two
 * forecast days exist, it stacks three things: a multi-day canvas chart of daily high and low
 * water, a card comparing the largest and smallest daily range, and a card for every day with
 * moon-age tags, a score ring, a half-hourly mini curve and its peak events. For non-VIP users the
 * lock starts at index 2: the chart draws those days dashed and grey, and their cards show grey
 * placeholders and call onVipClick when tapped. Today's score can come from
 * computeTodaySolunarScore, which averages hourly scores over major solunar periods. xPos,
 * trendChartYFor and the miniTide helpers map index, hour and water level to canvas pixels, while
 * mergeTideData stands apart, overlaying real tide days on harmonic ones by date.
 */
package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.peldatec.app.ui.detail.DetailViewModel
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideBlue
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.ForecastDay
import com.peldatec.app.ui.theme.TideTextSecondary
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.shadow
import java.util.Locale
import kotlin.collections.maxOrNull
import com.peldatec.app.ui.theme.TideTextPrimary
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import com.peldatec.app.data.model.DayTideData
import com.peldatec.app.data.model.FishingScoreResponse
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.roundToInt
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.StrokeCap
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Colours shared by the charts and cards below, written as ARGB hex with alpha in the top byte.
 */
private val TrendBlue = Color(0xFF5F98CD)
private val TrendBlue82 = Color(0xD15F98CD)
private val TrendBlue45 = Color(0x735F98D0)
private val TrendBlue15 = Color(0x265F98D0)
private val TrendBlue12 = Color(0x1F5F98D0)
private val TrendBlue18 = Color(0x2E5F98D0)
private val TrendBlue09 = Color(0x175F98CD)
private val TrendBlue35 = Color(0x595F98CD)
private val GrayBlock = Color(0xFFDCE4EE)
private val Separator07 = Color(0x123C3C43)
private val Separator08 = Color(0x143C3C43)
private val Separator10 = Color(0x1A3C3C43)
/**
 * Stops of the vertical gradient under the big chart's high-water curve; the chart ends that
 * gradient in PageBg so the fill fades into the page background.
 */
private val FillGrad0 = Color(0x995A96C8)
private val FillGrad35 = Color(0x6178AFDC)
private val FillGrad70 = Color(0x2EA0CDEB)
private val PageBg = Color(0xFFFAFAFA)
private val iOSBlue = Color(0xFF007AFF)
private val WhiteDotBg = Color(0xFFF8FCFF)
/**
 * Three stops for the gradient fill under each day card's mini tide curve.
 */
private val MiniFillTop = Color(0x8D5A96C8)
private val MiniFillMid = Color(0x4D78AFDC)
private val MiniFillBot = Color(0x14A0CDEB)

// ── 月相引擎 ──────────────────────────────────────────────────────────────────
// 已知新月时刻的 Unix 秒数
private val KNOWN_NEW_MOON_SECS = 947_182_800.0
// 朔望月周期（天）
private val LUNAR_CYCLE_DAYS    = 29.53058867
// 朔望月周期（秒）
private val LUNAR_CYCLE_SECS    = LUNAR_CYCLE_DAYS * 24 * 3600

/**
 * Entry composable for the pane. Each of the five flows below is collected as Compose state, so a
 * change to any of them recomposes the whole pane.
 */
@Composable
fun TrendPane(vm: DetailViewModel, onVipClick: () -> Unit) {
    val scale = LocalWeatherScale.current
    val forecast        by vm.forecast.collectAsState()
    val isTrendLoading  by vm.isTrendLoading.collectAsState()
    val fishingScore    by vm.fishingScore.collectAsState()
    val isVip           by vm.isVip.collectAsState()
    val dateIndex       by vm.selectedDateIndex.collectAsState()

    // A null forecast is treated like an empty list, which the when below turns into either the
    // spinner or nothing.
    val days = forecast?.forecast ?: emptyList()
    // VIP 全部可见；非 VIP 从索引 2 起锁定。
    val lockedFrom = if (isVip) 0 else 2

    // Stays null until a fishing score arrives, and while another date than today is selected
    // (the view model then holds that date's score).
    val todaySolScore = fishingScore?.takeIf { dateIndex == 0 }?.let { computeTodaySolunarScore(it) }

    // One scrolling column holds the chart, the range card and every day card, so the pane scrolls
    // as a whole.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg)
            .verticalScroll(rememberScrollState()),
    ) {
        Spacer(Modifier.height(8.dp * scale))

        // Branch order matters: the spinner shows only while loading with no days yet. Once days
        // are loaded they stay on screen during a reload, as long as there are two or more.
        when {
            isTrendLoading && days.isEmpty() -> {
                Box(
                    Modifier.fillMaxWidth().height(200.dp * scale),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = TideBlue)
                }
            }
            // With zero or one day and no loading in progress, only the top and bottom spacers
            // render.
            days.size < 2 -> { /* 不足两天时不渲染 */ }
            else -> {
                // lockedFrom is passed in the selectedIndex slot, and TrendChartView uses it as
                // its lock index: 0 means nothing locked.
                TrendSectionView(days, lockedFrom)
                Spacer(Modifier.height(4.dp * scale))
                TrendRangeCard(days)
                // lockedFrom in 1..i is true only when lockedFrom is at least 1 and not past i.
                // With lockedFrom 0 (VIP) no card is locked; with 2, cards 2, 3 and so on are.
                // Only card 0 can receive todaySolScore.
                days.forEachIndexed { i, day ->
                    ForecastDayCard(
                        day = day,
                        index = i,
                        isMembership = lockedFrom in 1..i,
                        serverScore = if (i == 0) todaySolScore else null,
                        onMembershipClick = onVipClick,
                    )
                }
            }
        }

        Spacer(Modifier.height(100.dp * scale))
    }
}

/**
 * Title, legend and trend chart. Chart height follows screen width so its proportions hold across
 * devices: a 360dp-wide screen gives 360 × 390 / 700 × 8 / 9 ≈ 178dp.
 */
@Composable
private fun TrendSectionView(list: List<ForecastDay>, selectedIndex: Int) {
    val s = LocalWeatherScale.current
    val chartHeight = (LocalConfiguration.current.screenWidthDp * 390f / 700f * 8f / 9f).dp
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title + legend
        Column(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp * s).padding(bottom = 84.dp * s),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("潮汐走势", fontSize = 22f.sp * s, fontWeight = FontWeight.Bold, letterSpacing = (-0.4f).sp * s)
            Spacer(Modifier.height(10.dp * s))
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp * s), verticalAlignment = Alignment.CenterVertically) {
                LegendCapsule(TrendBlue, "最高水位")
                LegendCapsule(TrendBlue45, "最低水位")
            }
        }
        TrendChartView(list, selectedIndex, Modifier.fillMaxWidth().height(chartHeight))
    }
}

/**
 * A short rounded bar in the series colour followed by its label, both sized by the weather scale.
 */
@Composable
private fun LegendCapsule(color: Color, label: String) {
    val s = LocalWeatherScale.current
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp * s)) {
        Box(Modifier.width(24.dp * s).height(3.dp * s).clip(CircleShape).background(color))
        Text(label, color = TideTextSecondary, fontSize = 13f.sp * s)
    }
}

// Tide trend chart: high/low water curves per day; days from lockIndex on are drawn dashed and greyed out.
@Composable
private fun TrendChartView(list: List<ForecastDay>, lockIndex: Int, modifier: Modifier = Modifier) {
    val weatherScale = LocalWeatherScale.current
    val density = LocalDensity.current

    // Daily high is the largest high peak when the day has any high peaks, else the maximum
    // half-hourly level, else 0.0. The value is remembered per list instance, so a new list
    // recomputes all three series.
    val highValues = remember(list) {
        list.map { day ->
            day.peakPoints.filter { it.isHigh }.maxOfOrNull { it.height } ?: day.halfHourly.maxOrNull() ?: 0.0
        }
    }
    // Daily low mirrors the high: the smallest low peak, else the minimum half-hourly level, else
    // 0.0.
    val lowValues = remember(list) {
        list.map { day ->
            day.peakPoints.filter { !it.isHigh }.minOfOrNull { it.height } ?: day.halfHourly.minOrNull() ?: 0.0
        }
    }
    // Pairs of (first three characters of weekday, MM/DD). For example, "2026-04-25" becomes
    // "04/25"; dates shorter than 10 characters are shown as given.
    val dayLabels = remember(list) {
        list.map { day ->
            val mmdd = if (day.date.length >= 10) day.date.substring(5).replace("-", "/") else day.date
            day.weekday.take(3) to mmdd
        }
    }

    // Text sizes are converted to pixels outside the Canvas because the native Paint objects below
    // take pixel sizes.
    val labelSizePx = with(density) { (11f * weatherScale).sp.toPx() }
    val smallLabelSizePx = with(density) { (10f * weatherScale).sp.toPx() }

    // Native Paint objects are remembered once and get size and colour set again on every draw,
    // instead of being allocated per frame.
    val valuePaint = remember {
        Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
    }
    val dayPaint = remember {
        Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
    }
    val datePaint = remember {
        Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }
    }

    Box(modifier) {
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            val n = list.size
            // topPad leaves room for the value labels drawn 14dp above the high dots; bottomPad is
            // the band the two-line day labels are centred in.
            val topPad = 24.dp.toPx() * weatherScale
            val bottomPad = 44.dp.toPx() * weatherScale
            val chartHeight = h - topPad - bottomPad
            val chartBottom = h - bottomPad

            // The y scale spans both series together, padded by 0.05 on each side so extreme dots
            // stay off the edges. For example, lows from 0.3 and highs up to 2.1 give minV 0.25,
            // maxV 2.15 and range 1.9.
            val allVals = highValues + lowValues
            val minV = (allVals.minOrNull() ?: 0.0) - 0.05
            val maxV = (allVals.maxOrNull() ?: 2.0) + 0.05
            val rangeRaw = maxV.toFloat() - minV.toFloat()
            // The 0.01 floor keeps trendChartYFor from dividing by zero; the 0.05 padding already
            // makes the range about 0.1 or more.
            val range = if (rangeRaw > 0.01f) rangeRaw else 0.01f
            val minVf = minV.toFloat()

            // A lock applies only when lockIndex lands on a drawn day other than the first. For
            // example, lockIndex 2 with only two days draws the whole chart unlocked.
            val hasLocked = lockIndex in 1 until n

            // Vertical dashed grid
            if (n > 1) {
                // Dashed vertical line at every day except the first, running from topPad to
                // chartBottom. It is built from separate short segments, and the last segment is
                // clipped at chartBottom.
                for (i in 1 until n) {
                    val x = xPos(n, w, this, weatherScale, i)
                    val dashLen = 4.dp.toPx() * weatherScale
                    val gapLen = 4.dp.toPx() * weatherScale
                    var y = topPad
                    while (y < chartBottom) {
                        drawLine(
                            Separator10,
                            Offset(x, y),
                            Offset(x, (y + dashLen).coerceAtMost(chartBottom)),
                            strokeWidth = 1.dp.toPx() * weatherScale,
                        )
                        y += dashLen + gapLen
                    }
                }
            }

            // Fill area under high line
            val fillPath = buildFillPath(w, h, n, this, weatherScale, highValues) { v -> trendChartYFor(topPad, chartHeight, minVf, range, v) }
            drawPath(fillPath, Brush.verticalGradient(
                0f to FillGrad0, 0.35f to FillGrad35, 0.7f to FillGrad70, 1f to PageBg,
                startY = 0f, endY = h,
            ))

            // Locked layout uses four partial curves. Both series are solid for indices
            // 0..lockIndex and dashed and fainter for lockIndex..n-1. The two parts share index
            // lockIndex so they join, and the fill drawn above still covers the locked days.
            if (hasLocked) {
                drawPath(
                    buildPartialSpline(n, w, this, weatherScale, highValues, { v -> trendChartYFor(topPad, chartHeight, minVf, range, v) }, 0, lockIndex),
                    TrendBlue82,
                    style = Stroke(2.5f.dp.toPx() * weatherScale, join = StrokeJoin.Round),
                )
                drawPath(
                    buildPartialSpline(n, w, this, weatherScale, lowValues, { v -> trendChartYFor(topPad, chartHeight, minVf, range, v) }, 0, lockIndex),
                    TrendBlue15,
                    style = Stroke(1.5f.dp.toPx() * weatherScale),
                )
                drawPath(
                    buildPartialSpline(n, w, this, weatherScale, highValues, { v -> trendChartYFor(topPad, chartHeight, minVf, range, v) }, lockIndex, n - 1),
                    TrendBlue35,
                    style = Stroke(2.dp.toPx() * weatherScale, join = StrokeJoin.Round, pathEffect = PathEffect.dashPathEffect(floatArrayOf(5.dp.toPx() * weatherScale, 4.dp.toPx() * weatherScale))),
                )
                drawPath(
                    buildPartialSpline(n, w, this, weatherScale, lowValues, { v -> trendChartYFor(topPad, chartHeight, minVf, range, v) }, lockIndex, n - 1),
                    TrendBlue12,
                    style = Stroke(1.5f.dp.toPx() * weatherScale, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx() * weatherScale, 4.dp.toPx() * weatherScale))),
                )
            } else {
                // The unlocked layout draws the low curve first so the thicker high curve sits on
                // top of it.
                drawPath(
                    buildSplinePath(n, w, this, weatherScale, lowValues) { v -> trendChartYFor(topPad, chartHeight, minVf, range, v) },
                    TrendBlue15,
                    style = Stroke(1.5f.dp.toPx() * weatherScale),
                )
                drawPath(
                    buildSplinePath(n, w, this, weatherScale, highValues) { v -> trendChartYFor(topPad, chartHeight, minVf, range, v) },
                    TrendBlue82,
                    style = Stroke(2.5f.dp.toPx() * weatherScale, join = StrokeJoin.Round),
                )
            }

            // Dots + badges
            for (i in 0 until n) {
                val unlocked = !hasLocked || i < lockIndex
                val x = xPos(n, w, this, weatherScale, i)
                val yHigh = trendChartYFor(topPad, chartHeight, minVf, range, highValues[i])
                val yLow = trendChartYFor(topPad, chartHeight, minVf, range, lowValues[i])
                drawCircle(if (unlocked) TrendBlue18 else Color(0xFFD7E1EB).copy(alpha = 0.5f), 4.dp.toPx() * weatherScale, Offset(x, yLow))
                drawCircle(Color.White, 5.dp.toPx() * weatherScale, Offset(x, yHigh))
                drawCircle(if (unlocked) TrendBlue82 else Color(0xFFC8D4E2), 5.dp.toPx() * weatherScale, Offset(x, yHigh), style = Stroke(2.dp.toPx() * weatherScale))
                if (!unlocked) {
                    drawRoundRect(
                        color = GrayBlock,
                        topLeft = Offset(x - 16.dp.toPx() * weatherScale, yHigh - 20.dp.toPx() * weatherScale),
                        size = Size(32.dp.toPx() * weatherScale, 12.dp.toPx() * weatherScale),
                        cornerRadius = CornerRadius(3.dp.toPx() * weatherScale, 3.dp.toPx() * weatherScale),
                    )
                }
            }

            // Labels — reuse paints
            valuePaint.textSize = labelSizePx
            // A native Paint takes an Android int colour, so colours here are given as argb
            // components rather than Compose Color values.
            valuePaint.color = android.graphics.Color.argb(209, 95, 152, 205)
            dayPaint.textSize = smallLabelSizePx
            dayPaint.color = android.graphics.Color.argb(153, 60, 60, 67)
            datePaint.textSize = smallLabelSizePx
            datePaint.color = android.graphics.Color.argb(153, 60, 60, 67)

            // Text goes through the platform canvas so the native Paint objects above can be used
            // directly.
            val lc = drawContext.canvas.nativeCanvas

            // High water values above dots
            for (i in 0 until n) {
                // Locked days get no value label; the grey block drawn earlier takes its place.
                if (hasLocked && i >= lockIndex) continue
                val x = xPos(n, w, this, weatherScale, i)
                val y = trendChartYFor(topPad, chartHeight, minVf, range, highValues[i]) - 14.dp.toPx() * weatherScale
                // The label is the day's high with one decimal, so 1.83 shows as "1.8m";
                // Locale.ROOT keeps the decimal separator a dot. Adding 0.35 × text size to the
                // baseline roughly centres the text on y.
                lc.drawText("%.1fm".format(Locale.ROOT, highValues[i]), x, y + labelSizePx * 0.35f, valuePaint)
            }

            // Day labels below
            for (i in 0 until n) {
                val x = xPos(n, w, this, weatherScale, i)
                // Day name and date sit on either side of the middle of the bottom band. The day
                // baseline is 2dp above that line; the date baseline is one text height plus 1dp
                // below it.
                val baseY = h - bottomPad / 2f
                val dayY = baseY - 2.dp.toPx() * weatherScale
                val dateY = baseY + smallLabelSizePx + 1.dp.toPx() * weatherScale
                lc.drawText(dayLabels[i].first, x, dayY, dayPaint)
                lc.drawText(dayLabels[i].second, x, dateY, datePaint)
            }
        }

        // Same condition as hasLocked in the canvas. The lock icon sits over the chart centre,
        // raised 10dp.
        if (lockIndex > 0 && lockIndex < list.size) {
            Icon(
                Icons.Default.Lock,
                contentDescription = null,
                modifier = Modifier.size(18.dp * weatherScale).align(Alignment.Center).offset(y = -10.dp * weatherScale),
                tint = Color(0xFF59ADE3),
            )
        }
    }
}

// Private helpers that compute x positions along the chart and build the
// spline and fill paths for the trend line.
private fun xPos(
    pointCount: Int,
    width: Float,
    scope: DrawScope,
    scale: Float,
    index: Int,
): Float {
    // A single point is centred. Otherwise points spread evenly between 12dp insets: for example,
    // 5 points on a 400px canvas at density 1 and scale 1 give start 12 and span 376, so index 2
    // lands at 12 + 2/4 × 376 = 200.
    if (pointCount <= 1) return width / 2f
    val start = with(scope) { (12.dp * scale).toPx() }
    val span = width - with(scope) { (24.dp * scale).toPx() }
    return start + index.toFloat() / (pointCount - 1) * span
}

/**
 * Build a smooth Catmull-Rom-style cubic spline through the given values using
 * x-positions from [xPos]. The resulting [Path] hits every input point exactly.
 *
 * Uses the standard Catmull-Rom tangent formula, where P0..P3 are the
 * consecutive points around the segment drawn from P1 to P2:
 *   cp1 = P1 + (P2 - P0) / 6
 *   cp2 = P2 - (P3 - P1) / 6
 */
private fun buildSplinePath(
    pointCount: Int,
    width: Float,
    scope: DrawScope,
    scale: Float,
    values: List<Double>,
    toY: (Double) -> Float,
): Path {
    val path = Path()
    // Zero or one value gives an empty path, so nothing is drawn.
    if (values.size <= 1) return path
    path.moveTo(xPos(pointCount, width, scope, scale, 0), toY(values[0]))
    for (idx in 1 until values.size) {
        // Neighbour indices are clamped at both ends, so the list is never read outside its
        // bounds. On the first segment P0 equals P1, and on the last P3 equals P2, which shortens
        // the end tangents.
        val p0i = (idx - 2).coerceAtLeast(0)
        val p1i = idx - 1
        val p2i = idx
        val p3i = (idx + 1).coerceAtMost(values.size - 1)

        val p0 = Offset(xPos(pointCount, width, scope, scale, p0i), toY(values[p0i]))
        val p1 = Offset(xPos(pointCount, width, scope, scale, p1i), toY(values[p1i]))
        val p2 = Offset(xPos(pointCount, width, scope, scale, p2i), toY(values[p2i]))
        val p3 = Offset(xPos(pointCount, width, scope, scale, p3i), toY(values[p3i]))

        val cp1 = Offset(
            p1.x + (p2.x - p0.x) / 6f,
            p1.y + (p2.y - p0.y) / 6f,
        )
        val cp2 = Offset(
            p2.x - (p3.x - p1.x) / 6f,
            p2.y - (p3.y - p1.y) / 6f,
        )
        path.cubicTo(cp1.x, cp1.y, cp2.x, cp2.y, p2.x, p2.y)
    }
    return path
}

/**
 * Same as [buildSplinePath] but limited to the sub-range [fromIndex, toIndex].
 */
private fun buildPartialSpline(
    pointCount: Int,
    width: Float,
    scope: DrawScope,
    scale: Float,
    values: List<Double>,
    toY: (Double) -> Float,
    fromIndex: Int,
    toIndex: Int,
): Path {
    val path = Path()
    // An inverted or out-of-bounds range, including toIndex past the list, returns an empty path.
    // P0 and P3 still come from the full list, so each segment matches its shape in
    // buildSplinePath and the locked and unlocked parts meet without a kink.
    if (toIndex <= fromIndex || fromIndex < 0 || toIndex >= values.size) return path
    path.moveTo(xPos(pointCount, width, scope, scale, fromIndex), toY(values[fromIndex]))
    for (idx in fromIndex + 1..toIndex) {
        val p0i = (idx - 2).coerceAtLeast(0)
        val p1i = idx - 1
        val p2i = idx
        val p3i = (idx + 1).coerceAtMost(values.size - 1)

        val p0 = Offset(xPos(pointCount, width, scope, scale, p0i), toY(values[p0i]))
        val p1 = Offset(xPos(pointCount, width, scope, scale, p1i), toY(values[p1i]))
        val p2 = Offset(xPos(pointCount, width, scope, scale, p2i), toY(values[p2i]))
        val p3 = Offset(xPos(pointCount, width, scope, scale, p3i), toY(values[p3i]))

        val cp1 = Offset(
            p1.x + (p2.x - p0.x) / 6f,
            p1.y + (p2.y - p0.y) / 6f,
        )
        val cp2 = Offset(
            p2.x - (p3.x - p1.x) / 6f,
            p2.y - (p3.y - p1.y) / 6f,
        )
        path.cubicTo(cp1.x, cp1.y, cp2.x, cp2.y, p2.x, p2.y)
    }
    return path
}

/**
 * Builds a closed region under the same spline as buildSplinePath. It runs flat to the left canvas
 * edge at the first value and to the right edge at the last value, then down to height. Fewer than
 * two values give an empty path.
 */
private fun buildFillPath(
    width: Float,
    height: Float,
    pointCount: Int,
    scope: DrawScope,
    scale: Float,
    values: List<Double>,
    toY: (Double) -> Float,
): Path {
    if (values.size <= 1) return Path()
    val path = Path()
    // Starting at x 0 rather than at the first point's 12dp inset lets the fill reach the left
    // edge of the canvas.
    path.moveTo(0f, toY(values[0]))
    path.lineTo(xPos(pointCount, width, scope, scale, 0), toY(values[0]))
    for (idx in 1 until values.size) {
        val p0i = (idx - 2).coerceAtLeast(0)
        val p1i = idx - 1
        val p2i = idx
        val p3i = (idx + 1).coerceAtMost(values.size - 1)

        val p0 = Offset(xPos(pointCount, width, scope, scale, p0i), toY(values[p0i]))
        val p1 = Offset(xPos(pointCount, width, scope, scale, p1i), toY(values[p1i]))
        val p2 = Offset(xPos(pointCount, width, scope, scale, p2i), toY(values[p2i]))
        val p3 = Offset(xPos(pointCount, width, scope, scale, p3i), toY(values[p3i]))

        val cp1 = Offset(
            p1.x + (p2.x - p0.x) / 6f,
            p1.y + (p2.y - p0.y) / 6f,
        )
        val cp2 = Offset(
            p2.x - (p3.x - p1.x) / 6f,
            p2.y - (p3.y - p1.y) / 6f,
        )
        path.cubicTo(cp1.x, cp1.y, cp2.x, cp2.y, p2.x, p2.y)
    }
    // Close down to the bottom so the fill stays within the chart area.
    path.lineTo(width, toY(values.last()))
    path.lineTo(width, height)
    path.lineTo(0f, height)
    path.close()
    return path
}

/**
 * Card comparing the day with the largest tide range against the day with the smallest.
 */
@Composable
private fun TrendRangeCard(days: List<ForecastDay>) {
    val s = LocalWeatherScale.current
    // 每天的全天潮差（最高 - 最低），用于「最大 / 最小潮差」卡。
    val ranges = remember(days) {
        // A side with no peaks counts as 0.0 and a negative difference becomes 0, so a day without
        // peak points has range 0.
        days.map { day ->
            val hi = day.peakPoints.filter { it.isHigh }.maxOfOrNull { it.height } ?: 0.0
            val lo = day.peakPoints.filter { !it.isHigh }.minOfOrNull { it.height } ?: 0.0
            (hi - lo).coerceAtLeast(0.0)
        }
    }
    // Nothing is drawn for an empty list. When values tie, maxByOrNull and minByOrNull each take
    // the first day holding that value.
    val maxIdx = ranges.withIndex().maxByOrNull { it.value } ?: return
    val minIdx = ranges.withIndex().minByOrNull { it.value } ?: return
    // Bars are scaled against the largest range, but never against less than 1.0. Ranges 0.6 and
    // 0.3 give ratios 0.6 and 0.3, while 2.4 and 1.2 give 1.0 and 0.5.
    val maxVal = ranges.maxOrNull()?.coerceAtLeast(1.0) ?: 1.0

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp * s)
            .padding(bottom = 12.dp * s)
            .shadow(
                3.dp * s,
                RoundedCornerShape(15.dp * s),
                ambientColor = Color.Black.copy(alpha = 0.04f),
                spotColor = Color.Black.copy(alpha = 0.04f),
            )
            .clip(RoundedCornerShape(15.dp * s))
            .background(Color.White)
            .border(1.dp * s, Color.Black.copy(alpha = 0.05f), RoundedCornerShape(15.dp * s)),
        horizontalArrangement = Arrangement.spacedBy(0.dp),
    ) {
        RangeSummaryItem(
            label = "最大潮差",
            dayLabel = rangeDayLabel(days.getOrNull(maxIdx.index), maxIdx.index),
            range = String.format(Locale.ROOT, "%.1fm", maxIdx.value),
            ratio = (maxIdx.value / maxVal).toFloat(),
            barColor = TrendBlue82,
            modifier = Modifier.weight(1f),
        )
        // Thin vertical divider between the two halves of the card.
        Box(
            modifier = Modifier
                .width(0.5.dp * s)
                .fillMaxHeight()
                .padding(vertical = 14.dp * s)
                .background(Separator08),
        )
        RangeSummaryItem(
            label = "最小潮差",
            dayLabel = rangeDayLabel(days.getOrNull(minIdx.index), minIdx.index),
            range = String.format(Locale.ROOT, "%.1fm", minIdx.value),
            ratio = (minIdx.value / maxVal).toFloat(),
            barColor = TrendBlue35,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * A bar plus three lines of text. The bar is bottom-aligned in a fixed 44dp box with height ratio
 * × 44dp, clamped to at least 4%, so a zero range still shows a sliver: ratio 0 gives about 1.8dp
 * and ratio 0.5 gives 22dp.
 */
@Composable
private fun RangeSummaryItem(
    label: String,
    dayLabel: String,
    range: String,
    ratio: Float,
    barColor: Color,
    modifier: Modifier,
) {
    val scale = LocalWeatherScale.current
    val barW = 14.dp * scale
    val barMaxH = 44.dp * scale
    Row(
        modifier = modifier.padding(horizontal = 16.dp * scale, vertical = 14.dp * scale),
        horizontalArrangement = Arrangement.spacedBy(12.dp * scale),
        verticalAlignment = Alignment.Bottom,
    ) {
        Box(
            modifier = Modifier.width(barW).height(barMaxH),
            contentAlignment = Alignment.BottomCenter,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(barMaxH * ratio.coerceIn(0.04f, 1f))
                    .clip(RoundedCornerShape(4.dp * scale))
                    .background(barColor),
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp * scale),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(label, color = TideTextSecondary, fontSize = (11f * scale).sp)
            Text(
                dayLabel,
                color = TideTextSecondary,
                fontSize = (12f * scale).sp,
                softWrap = false,
                maxLines = 1,
            )
            Text(
                range,
                color = TideTextPrimary,
                fontSize = (28f * scale).sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.5f * scale).sp,
            )
        }
    }
}

/**
 * A null day gives an empty label. The first three indices get relative day names, and later ones
 * get "weekday · MM/DD".
 */
private fun rangeDayLabel(day: ForecastDay?, index: Int): String {
    if (day == null) return ""
    return when {
        index == 0 -> "今天"
        index == 1 -> "明天"
        index == 2 -> "后天"
        else -> {
            // "2026-04-25" → "04/25"
            val md = if (day.date.length >= 10) day.date.substring(5).replace("-", "/") else day.date
            "${day.weekday} · $md"
        }
    }
}

/**
 * Draws one day's half-hourly levels as a filled curve across the card width, with up to four
 * peaks labelled by time and height. The y scale uses only that day's min and max, so different
 * days are not on a common scale. ForecastDayCard passes isMembership as isToday, and when it is
 * true only the filled curve is drawn.
 */
@Composable
private fun MiniTideChartWithLabels(
    day: ForecastDay,
    maxHigh: Double,
    isToday: Boolean,
    modifier: Modifier = Modifier,
) {
    val scale = LocalWeatherScale.current
    val density = LocalDensity.current
    val hh = day.halfHourly
    // Peaks are sorted by hour and capped at four, the same selection EventGrid uses.
    val peaks = remember(day) { day.peakPoints.sortedBy { it.hour }.take(4) }

    val timeTextPx = with(density) { (11f * scale).sp.toPx() }
    val heightTextPx = with(density) { (12f * scale).sp.toPx() }

    // Fewer than two samples cannot form a curve, since miniTidePx divides by n - 1, so an empty
    // rounded box is shown instead.
    if (hh.size < 2) { Box(modifier.clip(RoundedCornerShape(8.dp * scale)).background(Color(0xFFF8FAFE))); return }
    Canvas(modifier = modifier.clip(RoundedCornerShape(8.dp * scale))) {
        val w = size.width; val h = size.height
        val vMin = hh.min().toFloat(); val vMax = hh.max().toFloat()
        // A flat day would give a zero range and divide by zero in miniTideYFor. The 0.01 floor puts the
        // line at a fixed position instead.
        val vRange = (vMax - vMin).coerceAtLeast(0.01f)
        // The top and bottom pads keep the curve clear of the labels stacked above high peaks and
        // below low peaks.
        val topPad = (36.dp * scale).toPx(); val bottomPad = (32.dp * scale).toPx()
        val n = hh.size
        // Smooth curve through the half-hourly points (Catmull-Rom style control points)
        val path = Path()
        // Curve x comes from the sample index via miniTidePx, while the peak markers below are
        // placed by clock hour via miniTideXFor.
        path.moveTo(miniTidePx(n, w, 0), miniTideYFor(vMin, vRange, h, bottomPad, topPad, hh[0]))
        for (i in 1 until n) {
            val i0 = (i - 2).coerceAtLeast(0); val i3 = (i + 1).coerceAtMost(n - 1)
            val p0 = Offset(miniTidePx(n, w, i0), miniTideYFor(vMin, vRange, h, bottomPad, topPad, hh[i0]))
            val p1 = Offset(miniTidePx(n, w, i - 1), miniTideYFor(vMin, vRange, h, bottomPad, topPad, hh[i - 1]))
            val p2 = Offset(miniTidePx(n, w, i), miniTideYFor(vMin, vRange, h, bottomPad, topPad, hh[i]))
            val p3 = Offset(miniTidePx(n, w, i3), miniTideYFor(vMin, vRange, h, bottomPad, topPad, hh[i3]))
            path.cubicTo(p1.x + (p2.x - p0.x) / 6f, p1.y + (p2.y - p0.y) / 6f,
                p2.x - (p3.x - p1.x) / 6f, p2.y - (p3.y - p1.y) / 6f, p2.x, p2.y)
        }
        // The fill repeats the curve but starts and ends on the bottom edge, so the gradient area
        // is closed beneath the line.
        val fill = Path()
        fill.moveTo(0f, h)
        fill.lineTo(miniTidePx(n, w, 0), miniTideYFor(vMin, vRange, h, bottomPad, topPad, hh[0]))
        for (i in 1 until n) {
            val i0 = (i - 2).coerceAtLeast(0); val i3 = (i + 1).coerceAtMost(n - 1)
            val p0 = Offset(miniTidePx(n, w, i0), miniTideYFor(vMin, vRange, h, bottomPad, topPad, hh[i0]))
            val p1 = Offset(miniTidePx(n, w, i - 1), miniTideYFor(vMin, vRange, h, bottomPad, topPad, hh[i - 1]))
            val p2 = Offset(miniTidePx(n, w, i), miniTideYFor(vMin, vRange, h, bottomPad, topPad, hh[i]))
            val p3 = Offset(miniTidePx(n, w, i3), miniTideYFor(vMin, vRange, h, bottomPad, topPad, hh[i3]))
            fill.cubicTo(p1.x + (p2.x - p0.x) / 6f, p1.y + (p2.y - p0.y) / 6f,
                p2.x - (p3.x - p1.x) / 6f, p2.y - (p3.y - p1.y) / 6f, p2.x, p2.y)
        }
        fill.lineTo(w, h); fill.close()
        drawPath(fill, Brush.verticalGradient(listOf(MiniFillTop, MiniFillMid, MiniFillBot), 0f, h))
        val lineColor = Color(0xFF5A96C8).copy(alpha = 0.85f)
        drawPath(path, color = lineColor, style = Stroke((2.dp * scale).toPx()))
        // Returning here skips every label and marker when isToday is true.
        if (isToday) return@Canvas
        val canvas = drawContext.canvas.nativeCanvas
        val selTimeTextPx = (13f * scale).sp.toPx()
        // Hex literals with a high alpha byte exceed Int range and are typed as Long, so toInt()
        // yields the ARGB int that Paint expects.
        val timePaint = Paint().apply { isAntiAlias = true; textSize = timeTextPx; textAlign = Paint.Align.CENTER; color = 0x993C3C43.toInt(); typeface = Typeface.DEFAULT_BOLD }
        val heightPaint = Paint().apply { isAntiAlias = true; textSize = heightTextPx; textAlign = Paint.Align.CENTER; color = 0x993C3C43.toInt() }
        val accentPaint = Paint().apply { isAntiAlias = true; textSize = selTimeTextPx; textAlign = Paint.Align.CENTER; color = 0xD95A96C8.toInt(); typeface = Typeface.DEFAULT_BOLD }
        for (pp in peaks) {
            // pp.minutes / 60.0 is passed as an hour, so 390 becomes 6.5 and lands at 6.5/24 of
            // the width. x is then clamped 20dp in from each edge so labels near either end stay
            // on the canvas.
            val raw = miniTideXFor(w, pp.minutes / 60.0)
            val px = raw.coerceIn((20.dp * scale).toPx(), w - (20.dp * scale).toPx())
            val py = miniTideYFor(vMin, vRange, h, bottomPad, topPad, pp.height)
            // Exact equality works because maxHigh is the maximum of these same peak heights. The
            // highest high peak, or each of them on a tie, gets the larger accent paint.
            val isHighest = pp.isHigh && pp.height == maxHigh
            // High labels stack upward from 12dp above the point, with the time first and the
            // height above it. Low labels stack downward from 16dp below, with the height first
            // and the time beneath it.
            val labelGap = if (pp.isHigh) -(12.dp * scale).toPx() else (16.dp * scale).toPx()
            if (pp.isHigh) {
                canvas.drawText(pp.time, px, py + labelGap, timePaint)
                val hText = "%.1fm".format(Locale.ROOT, pp.height)
                canvas.drawText(hText, px, py + labelGap - timeTextPx - (2.dp * scale).toPx(), if (isHighest) accentPaint else heightPaint)
            } else {
                val hText = "%.1fm".format(Locale.ROOT, pp.height)
                canvas.drawText(hText, px, py + labelGap, heightPaint)
                canvas.drawText(pp.time, px, py + labelGap + heightTextPx + (2.dp * scale).toPx(), timePaint)
            }
            // Each marker is a white disc topped by a ring: the line colour for highs and the
            // secondary text colour for lows.
            drawCircle(Color.White, (3.dp * scale).toPx(), Offset(px, py))
            drawCircle(if (pp.isHigh) lineColor else TideTextSecondary, (3.dp * scale).toPx(), Offset(px, py), style = Stroke((1.5f.dp * scale).toPx()))
        }
    }
}

/** Up to four peaks of the day in hour order: tide tag, time and height. */
@Composable
private fun EventGrid(day: ForecastDay) {
    // Peaks are sorted and capped exactly as in the mini chart so each cell matches a labelled
    // peak there.
    val scale = LocalWeatherScale.current
    val peaks = day.peakPoints.sortedBy { it.hour }.take(4)
    // The top hairline is drawn before the content, across the full padded width.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = (10 * scale).dp)
            .drawWithContent {
                drawLine(
                    Separator07,
                    Offset(0f, 0f),
                    Offset(size.width, 0f),
                    strokeWidth = (0.5f * scale).dp.toPx(),
                )
                drawContent()
            },
    ) {
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each peak gets an equal-weight cell, so fewer than four peaks give wider cells.
            // Every cell except the last draws a vertical divider on its right edge after its
            // content.
            peaks.forEachIndexed { i, p ->
                val isHigh = p.isHigh
                val tone = if (isHigh) iOSBlue else TideTextSecondary
                Column(
                    Modifier.weight(1f)
                        .padding(top = (10 * scale).dp, bottom = (14 * scale).dp)
                        .then(
                            if (i < peaks.size - 1) Modifier.drawWithContent {
                                drawContent()
                                val x = size.width
                                drawLine(
                                    Separator07,
                                    Offset(x, (12 * scale).dp.toPx()),
                                    Offset(x, size.height - (12 * scale).dp.toPx()),
                                    strokeWidth = (0.5f * scale).dp.toPx(),
                                )
                            } else Modifier
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy((4 * scale).dp),
                ) {
                    // 涨/退 tag: drawn arrow plus label.
                    Row(
                        Modifier
                            .clip(RoundedCornerShape((8 * scale).dp))
                            .background(if (isHigh) iOSBlue.copy(alpha = 0.09f) else Separator07)
                            .padding(horizontal = (8 * scale).dp, vertical = (4 * scale).dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy((3 * scale).dp),
                    ) {
                        // The arrow points up for high peaks and down for lows, in the same tone
                        // as the 涨/退 text.
                        SfTideArrow(isHigh, tone, Modifier.size((9 * scale).dp))
                        Text(if (isHigh) "涨" else "退", color = tone, fontSize = (12 * scale).sp)
                    }
                    Text(
                        p.time,
                        color = Color.Black,
                        fontSize = (14 * scale).sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        String.format(Locale.ROOT, "%.1fm", p.height),
                        color = TideTextSecondary,
                        fontSize = (12 * scale).sp,
                    )
                }
            }
        }
    }
}

/** SF Symbols 风格小三角箭头：up 为真时向上，否则向下 */
@Composable
private fun SfTideArrow(up: Boolean, color: Color, modifier: Modifier = Modifier) {
    // Fills a triangle over the whole canvas: apex at top centre with the base along the bottom
    // when up, mirrored vertically otherwise.
    Canvas(modifier) {
        val w = size.width; val h = size.height
        val path = Path().apply {
            if (up) { moveTo(w / 2f, 0f); lineTo(0f, h); lineTo(w, h) }
            else    { moveTo(w / 2f, h); lineTo(0f, 0f); lineTo(w, 0f) }
            close()
        }
        drawPath(path, color)
    }
}

/** SF Rounded 风格迷你圆环评分指示器（支持缩放） */
@Composable
private fun MiniScoreRing(score: Int) {
    // A 38dp ring inside a 50dp box. A grey full-circle track is drawn first, then a progress arc
    // from the top clockwise over score percent of the circle, so 75 gives 270°. A score of 0 or
    // below draws only the track; the number and a fish glyph sit in the centre.
    val s = LocalWeatherScale.current
    Box(Modifier.size(50.dp * s), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(38.dp * s)) {
            drawArc(Color(0xFFE5EEF6), -90f, 360f, false,
                style = Stroke(6.dp.toPx() * s))
            if (score > 0) {
                drawArc(Color(0xFF5F98D0), -90f, 360f * (score / 100f), false,
                    style = Stroke(6.dp.toPx() * s, cap = StrokeCap.Round))
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(0.dp)) {
            Text(score.toString(), color = Color(0xFF1C1C1E), fontSize = 12f.sp * s, fontWeight = FontWeight.Bold)
            Text("🐟", fontSize = (7f * s).sp)
        }
    }
}

/** 格式化日标签 */
private fun dayLabel(day: ForecastDay, idx: Int) = when (idx) {
    // Unlike rangeDayLabel, days from index 3 show only the weekday, because the card shows the
    // date on its own line.
    0 -> "今天"
    1 -> "明天"
    2 -> "后天"
    else -> day.weekday
}

// ── 月相计算工具 ──────────────────────────────────────────────────────────────
private fun moonAge(dateStr: String): Double {
    // Moon age in days for a yyyy-MM-dd date. It takes midnight of that date in Asia/Shanghai plus
    // the current Shanghai time of day and counts lunar cycles since KNOWN_NEW_MOON_SECS; the
    // fractional cycle times LUNAR_CYCLE_DAYS is the age. For example, 250.4 cycles give 0.4 ×
    // 29.53 ≈ 11.81 days. A failed parse or any exception gives 15.0.
    return try {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        sdf.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        val date = sdf.parse(dateStr) ?: return 15.0
        val cal  = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
        // Current Shanghai time of day in milliseconds, added to the parsed midnight of the date.
        val offMs = (cal.get(Calendar.HOUR_OF_DAY) * 3600 +
                     cal.get(Calendar.MINUTE) * 60 +
                     cal.get(Calendar.SECOND)) * 1000L
        val unixSecs = (Date(date.time + offMs).time) / 1000.0
        // raw - raw.toLong() keeps only the fractional cycle, because toLong truncates toward
        // zero.
        val raw = (unixSecs - KNOWN_NEW_MOON_SECS) / LUNAR_CYCLE_SECS
        (raw - raw.toLong()) * LUNAR_CYCLE_DAYS
    } catch (_: Exception) { 15.0 }
}

/**
 * nd is the age's distance to the nearest of 0, the cycle end and 14.8; hd is its distance to 7.4
 * or 22.1. Within 2 days by nd gives 大潮, else within 2 by hd gives 小潮, else 中潮. Age 11.81 gives nd
 * 2.99 and hd 4.41, so 中潮.
 */
private fun tideTypeLabel(age: Double): Pair<String, Color> {
    val nd = minOf(age, LUNAR_CYCLE_DAYS - age, Math.abs(age - 14.8))
    val hd = minOf(Math.abs(age - 7.4), Math.abs(age - 22.1))
    return when {
        nd <= 2.0  -> "大潮" to Color(0xFFFF3B30)
        hd <= 2.0  -> "小潮" to Color(0xFF34C759)
        else       -> "中潮" to TideTextSecondary
    }
}

/**
 * Uses the same nd as tideTypeLabel with two bands: within 2 days gives 活汛, within 4 gives 平汛,
 * else 死汛. Age 11.81 (nd 2.99) gives 平汛.
 */
private fun activityLabel(age: Double): Pair<String, Color> {
    val nd = minOf(age, LUNAR_CYCLE_DAYS - age, Math.abs(age - 14.8))
    return when {
        nd <= 2.0 -> "活汛" to Color(0xFFFF9500)
        nd <= 4.0 -> "平汛" to Color(0x733C3C43)
        else       -> "死汛" to TideTextSecondary
    }
}

// Card for one forecast day: date, tide and activity tags, score ring, tide chart and events.
// For membership-locked days the header shows gray placeholders and a lock icon is drawn on top.
@Composable
private fun ForecastDayCard(day: ForecastDay, index: Int, isMembership: Boolean, serverScore: Int?, onMembershipClick: () -> Unit) {
    val S = LocalWeatherScale.current
    // maxHigh is the tallest high peak, or 0.0 with none. The mini chart compares peak heights to
    // it exactly to pick the accent label.
    val maxHigh = day.peakPoints.filter { it.isHigh }.maxOfOrNull { it.height } ?: 0.0

        // Moon age is recomputed only when the date string changes; both tag pairs derive from it
        // and are remembered per age value.
        val age = remember(day.date) { moonAge(day.date) }
    val (tideLabel, tideColor) = remember(age) { tideTypeLabel(age) }
    val (activityText, activityColor) = remember(age) { activityLabel(age) }
        // Card 0 shows the server-derived solunar score when TrendPane supplied one; every other
        // card uses the day's own fishingScore.
        val score = if (index == 0 && serverScore != null) serverScore else day.fishingScore

    // When locked, the whole card is tappable without a ripple and calls onMembershipClick;
    // unlocked cards get no click handler.
    Box(
        modifier = Modifier
            .fillMaxWidth()
                        .padding(horizontal = (16 * S).dp)
            .padding(bottom = (12 * S).dp)
            .shadow(
                elevation = (3 * S).dp,
                shape = RoundedCornerShape(S.dp * 15),
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.04f),
                spotColor = Color.Black.copy(alpha = 0.04f)
            )
            .clip(RoundedCornerShape(S.dp * 15))
                        .background(Color.White)
                        .border((1 * S).dp, Color.Black.copy(alpha = 0.05f), RoundedCornerShape(S.dp * 15))
            .then(if (isMembership) Modifier.clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() }
            ) { onMembershipClick() } else Modifier),
        contentAlignment = Alignment.TopStart
    ) {
        Column {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = (16 * S).dp).padding(top = (14 * S).dp, bottom = (6 * S).dp), verticalAlignment = Alignment.CenterVertically) {
                // Locked header: grey blocks take the place of the date, the two tags and the
                // score ring, keeping the card's layout without showing its data.
                if (isMembership) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy((5 * S).dp)) {
                        // Date placeholder: 弱化占位块
                        Box(modifier = Modifier.width((44 * S).dp).height((18 * S).dp).clip(RoundedCornerShape(S.dp * 4)).background(GrayBlock))
                        // Label row placeholders
                        Row(horizontalArrangement = Arrangement.spacedBy((5 * S).dp), verticalAlignment = Alignment.Top) {
                            Box(modifier = Modifier.width((32 * S).dp).height((14 * S).dp).clip(RoundedCornerShape(S.dp * 4)).background(GrayBlock))
                            Box(modifier = Modifier.width((30 * S).dp).height((14 * S).dp).clip(RoundedCornerShape(S.dp * 4)).background(GrayBlock))
                            Box(modifier = Modifier.width((30 * S).dp).height((14 * S).dp).clip(RoundedCornerShape(S.dp * 4)).background(GrayBlock))
                        }
                    }
                    // Score ring placeholder (no text): background circle + smaller circle
                    Box(modifier = Modifier.size((50 * S).dp).clip(CircleShape).background(GrayBlock), contentAlignment = Alignment.Center) {
                        Box(modifier = Modifier.size((38 * S).dp).clip(CircleShape).background(GrayBlock))
                    }
                } else {
                    Column(modifier = Modifier.weight(1f)) {
                        Row(horizontalArrangement = Arrangement.spacedBy((6 * S).dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(dayLabel(day, index), fontSize = (20 * S).sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(modifier = Modifier.height((3 * S).dp))
                        Row(horizontalArrangement = Arrangement.spacedBy((5 * S).dp), verticalAlignment = Alignment.CenterVertically) {
                            // Date as MM/DD, the same conversion the trend chart uses for its
                            // labels.
                            Text(if (day.date.length >= 10) day.date.substring(5).replace("-", "/") else day.date, color = TideTextSecondary, fontSize = (13 * S).sp)
                            Text(tideLabel, modifier = Modifier.clip(RoundedCornerShape(S.dp * 4)).background(tideColor.copy(alpha = 0.12f)).padding(horizontal = (5 * S).dp, vertical = (2 * S).dp), color = tideColor, fontSize = (11 * S).sp, fontWeight = FontWeight.Medium)
                            Text(activityText, modifier = Modifier.clip(RoundedCornerShape(S.dp * 4)).background(activityColor.copy(alpha = 0.12f)).padding(horizontal = (5 * S).dp, vertical = (2 * S).dp), color = activityColor, fontSize = (11 * S).sp, fontWeight = FontWeight.Medium)
                        }
                    }
                    MiniScoreRing(score)
                }
            }
            // Tide chart with labels
            MiniTideChartWithLabels(day, maxHigh, isMembership, Modifier.fillMaxWidth().height((124 * S).dp).padding(horizontal = (8 * S).dp))
            Spacer(modifier = Modifier.height((4 * S).dp))
            // Locked cards show placeholder cells instead of peak events. Together with the
            // label-free mini chart, this means no peak time or height is drawn for them.
            if (isMembership) LockedEventGrid() else EventGrid(day)
        }
        // The lock icon is centred over the whole card, drawn on top of the Column.
        if (isMembership) {
            Icon(Icons.Default.Lock, null, modifier = Modifier.size((18 * S).dp).align(Alignment.Center), tint = Color(0xFF59ADE3))
        }
    }
}

/**
 * Same frame as EventGrid, with a top hairline and right-edge dividers on cells 0 to 2. Its cells
 * are always four, each holding three grey blocks of decreasing width.
 */
@Composable
private fun LockedEventGrid() {
    val s = LocalWeatherScale.current
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp * s)
            .drawWithContent {
                drawLine(
                    color = Separator07,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 0.5.dp.toPx() * s,
                )
                drawContent()
            },
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            repeat(4) { i ->
                // Vertical separator on the right edge of every cell except the last
                val divider = if (i < 3) {
                    Modifier.drawWithContent {
                        drawContent()
                        drawLine(
                            color = Separator07,
                            start = Offset(size.width, 12.dp.toPx() * s),
                            end = Offset(size.width, size.height - 12.dp.toPx() * s),
                            strokeWidth = 0.5.dp.toPx() * s,
                        )
                    }
                } else Modifier
                Column(
                    Modifier.weight(1f)
                        .padding(top = 10.dp * s, bottom = 14.dp * s)
                        .then(divider),
                    verticalArrangement = Arrangement.spacedBy(5.dp * s),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier
                            .width(44.dp * s)
                            .height(22.dp * s)
                            .clip(RoundedCornerShape(8.dp * s))
                            .background(GrayBlock),
                    )
                    Box(
                        Modifier
                            .width(40.dp * s)
                            .height(18.dp * s)
                            .clip(RoundedCornerShape(4.dp * s))
                            .background(GrayBlock),
                    )
                    Box(
                        Modifier
                            .width(34.dp * s)
                            .height(15.dp * s)
                            .clip(RoundedCornerShape(4.dp * s))
                            .background(GrayBlock),
                    )
                }
            }
        }
    }
}

// Picks the average hourly score of the current major solunar period, else the
// next one today, else the last one; falls back to the plain hourly average.
private fun computeTodaySolunarScore(response: FishingScoreResponse): Int {
    val major = response.solunar?.major ?: emptyList()
    val hourly = response.hourlyScores
    // With no hourly scores the result is 0, before any period is parsed.
    if (hourly.isEmpty()) return 0

    // Map from hour to score; if an hour appears twice, the later entry wins.
    val hourMap = hourly.associate { it.hour to it.score }

    data class PeriodInfo(val start: Double, val end: Double, val avgScore: Int)

    // Each major period string such as "05:30-07:45" becomes start 5.5 and end 7.75 and covers
    // whole hours 5, 6 and 7. Its score is the rounded mean of the hourly scores found for those
    // hours; strings that do not split into two parsable times are skipped.
    val periods = major.mapNotNull { period ->
        val parts = period.split("-")
        if (parts.size != 2) return@mapNotNull null
        val start = parseHourDecimal(parts[0]) ?: return@mapNotNull null
        val end = parseHourDecimal(parts[1]) ?: return@mapNotNull null
        // A period whose end is before its start wraps past midnight
        val hoursCovered = if (end >= start) {
            (start.toInt()..end.toInt()).toList()
        } else {
            (start.toInt()..23).toList() + (0..end.toInt()).toList()
        }
        /**
         * Hours with no score are ignored, and a period with no scored hour at all is dropped. For
         * a wrapped period, "22:30-01:15" covers hours 22, 23, 0 and 1.
         */
        val scores = hoursCovered.mapNotNull { hourMap[it] }
        if (scores.isEmpty()) null
        else PeriodInfo(start, end, (scores.sum().toDouble() / scores.size).roundToInt())
    }

    // When no period is usable, falls back to the rounded mean of all hourly scores.
    if (periods.isEmpty()) {
        return if (hourly.isNotEmpty()) hourly.map { it.score }.average().roundToInt() else 0
    }

    // Current time as a decimal hour in Asia/Shanghai, so 14:30 gives 14.5.
    val now = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"))
    val currentTime = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0

    // The first period containing now wins, including a wrapped period where now is after its
    // start or before its end.
    val currentInside = periods.find { period ->
        if (period.end >= period.start) {
            currentTime in period.start..period.end
        } else {
            currentTime >= period.start || currentTime <= period.end
        }
    }
    if (currentInside != null) return currentInside.avgScore

    // Otherwise the earliest period starting later today is used. Failing that, the last period in
    // list order is used, which need not be the latest by time.
    val nextPeriod = periods.filter { it.start > currentTime }.minByOrNull { it.start }
    if (nextPeriod != null) return nextPeriod.avgScore

    return periods.last().avgScore
}

/**
 * Splits on ":" and needs exactly two numeric parts: "06:45" gives 6 + 45/60 = 6.75, while "6" or
 * "6:45:00" give null. Hour and minute are not range-checked.
 */
private fun parseHourDecimal(time: String): Double? {
    val parts = time.split(":")
    if (parts.size != 2) return null
    val hour = parts[0].toDoubleOrNull() ?: return null
    val minute = parts[1].toDoubleOrNull() ?: return null
    return hour + minute / 60.0
}

/**
 * Output follows harmonicDays in order and length; a day is replaced by the real day with the same
 * date when one exists. Real days whose date is absent from harmonicDays are dropped, and among
 * duplicate real dates associateBy keeps the last.
 */
fun mergeTideData(realDays: List<DayTideData>, harmonicDays: List<DayTideData>): List<DayTideData> {
    val realByDate = realDays.associateBy { it.date }
    return harmonicDays.map { day -> realByDate[day.date] ?: day }
}

/**
 * Sample i of n sits at an even fraction of the width, the first at 0 and the last at dayWidth; n
 * must be at least 2.
 */
private fun miniTidePx(n: Int, dayWidth: Float, i: Int): Float =
    i.toFloat() / (n - 1) * dayWidth

/**
 * Maps hour of day linearly onto the width, so 12.0 lands in the middle.
 */
private fun miniTideXFor(chartWidth: Float, hour: Double): Float =
    (hour / 24.0 * chartWidth).toFloat()

/**
 * minLevel maps to the bottom pad and minLevel + range to the top pad. With height 124, pads
 * 36/32, min 0.4, range 1.2 and level 1.0, the result is 124 − 32 − 0.5 × 56 = 64.
 */
private fun miniTideYFor(minLevel: Float, range: Float, height: Float, padBottom: Float, padTop: Float, level: Double): Float {
    return height - padBottom - (level.toFloat() - minLevel) / range * (height - padTop - padBottom)
}

/**
 * The y axis is inverted: minLevel maps to padTop + chartH and minLevel + range to padTop. With
 * padTop 24, chartH 200, min 0.5, range 2.0 and level 1.5, the result is 24 + 200 × 0.5 = 124.
 */
private fun trendChartYFor(padTop: Float, chartH: Float, minLevel: Float, range: Float, level: Double): Float =
    padTop + chartH * (1 - (level.toFloat() - minLevel) / range)
