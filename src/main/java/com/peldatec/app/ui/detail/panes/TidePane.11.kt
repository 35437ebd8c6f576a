package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.PeakPoint
import com.peldatec.app.data.model.TidePoint
import com.peldatec.app.ui.theme.LocalWeatherScale

// Interactive tide chart: sorts the tide and peak points, scales the chart to the data
// and draws it on a canvas that reports drag positions.
@Composable
private fun InteractiveTideChart(
    tidePoints: List<TidePoint>,
    peaks: List<PeakPoint>,
    waterLevelHistory: List<Pair<Double, Double>>,
    chartScrubMin: Double?,
    liveWaterLevel: Double,
    onDragUpdate: (Double) -> Unit,
) {
    val s = LocalWeatherScale.current
    if (tidePoints.isEmpty()) return

    val density = LocalDensity.current
    val peakLabelSp    = with(density) { (13f * s).sp.toPx() }
    val axisLabelSp    = with(density) { (14f * s).sp.toPx() }
    val xTickLabelSp   = with(density) { (13f * s).sp.toPx() }
    val nowBadgeSp     = with(density) { (18f * s).sp.toPx() }
    val niceLabelSp    = with(density) { (13f * s).sp.toPx() }
    val curveWidth     = with(density) { (1f * s).dp.toPx() }
    val histWidth      = with(density) { (2.2f * s).dp.toPx() }
    val tickLen        = with(density) { (3f * s).dp.toPx() }
    val nonTargetTickLen = with(density) { (3.5f * s).dp.toPx() }
    val nowCircleR     = with(density) { (5f * s).dp.toPx() }
    val lineDotSize    = with(density) { (7f * s).dp.toPx() }

    // Pre-sort once per data change — avoids a list allocation + sort on every draw frame.
    val sortedTidePoints = remember(tidePoints) { tidePoints.sortedBy { it.minutes } }
    val sortedPeaks      = remember(peaks)       { peaks.sortedBy { it.minutes } }

    // Auto-scale to data so the curve always fills the chart body
    val dataMinHeight  = sortedTidePoints.minOfOrNull { it.height } ?: 0.0
    // The top of the scale is never below 0.5, so a low, flat tide still leaves headroom. Heights
    // 0.1 to 0.3 give a span of 0.4, not 0.2.
    val dataMaxHeight  = sortedTidePoints.maxOfOrNull { it.height }?.coerceAtLeast(0.5) ?: 2.0
    val minHeight      = dataMinHeight
    val maxHeight      = dataMaxHeight
    // Floored at 0.01 so dividing by the span never hits zero when every height is equal.
    val heightSpan     = (maxHeight - minHeight).coerceAtLeast(0.01)

    // Subsample the tide curve to roughly 150 points.
    val step = (sortedTidePoints.size / 150).coerceAtLeast(1)
    val sampledPoints = sortedTidePoints.filterIndexed { i, _ -> i % step == 0 }

    Canvas(
        modifier = Modifier.fillMaxWidth().height((360.dp * s))
            .pointerInput(sortedTidePoints.size) {
                awaitEachGesture {
                    tidePaneDrag(onDragUpdate)
                }
            },
        onDraw = { drawLineChart(s, sampledPoints, histWidth, waterLevelHistory, curveWidth, sortedPeaks, lineDotSize, nonTargetTickLen, axisLabelSp, xTickLabelSp, peakLabelSp, chartScrubMin, liveWaterLevel, sortedTidePoints, nowCircleR, tickLen, nowBadgeSp, minHeight, heightSpan, niceLabelSp) },
    )
}

// Reports the pointer's horizontal position for the initial touch and every drag move.
private suspend fun AwaitPointerEventScope.tidePaneDrag(
    onDragUpdate: (Double) -> Unit,
) {
    val down = awaitFirstDown()
    // Reporting the down position lets a plain tap move the scrub position without any drag.
    onDragUpdate(down.position.x.toDouble())
    drag(down.id) { change ->
        change.consume()
        // Pixel x position on the canvas, not a time value.
        onDragUpdate(change.position.x.toDouble())
    }
}
