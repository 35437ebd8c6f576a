package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.peldatec.app.data.model.CurrentPoint
import com.peldatec.app.data.model.TideResponse
import com.peldatec.app.data.model.TidePoint
import com.peldatec.app.ui.theme.LocalWeatherScale
import java.util.Locale
import kotlin.math.abs

// Inline tide metrics row: current speed, rising/falling speed, wave height and wind scale,
// separated by thin dividers.
@Composable
private fun InlineTideMetrics(
    response: TideResponse,
    tidePoints: List<TidePoint>,
    currentPoints: List<CurrentPoint>,
    hour: Double,
) {
    val scale = LocalWeatherScale.current

    // ── 数据计算 ───────────────────────────────────────────────────
    val hourMin = (hour * 60).toInt()

    // Picks the sample nearest the selected minute; an empty list yields null and falls back to
    // 0.0.
    val currentMetric = currentPoints.minByOrNull { abs(it.minutes - hourMin) }
    val currentSpeed = currentMetric?.speed ?: 0.0
    // Speed is divided by 100 for the m/s label, so 125 shows "1.25"; values at or below 0.1, or
    // no current points at all, show "--".
    val currentLabel = if (currentSpeed > 0.1) "%.2f".format(Locale.ROOT, currentSpeed / 100.0) else "--"

    val interpolatedSpeed = interpolateSpeed(hour, tidePoints)
    // The sign is dropped, so rising and falling read the same; near-zero rates show "--".
    val risingSpeedLabel = if (abs(interpolatedSpeed) > 0.001) "%.1f".format(Locale.ROOT, abs(interpolatedSpeed)) else "--"

    // A missing or zero wind scale shows "--".
    val windScaleLabel = response.weather?.windScale?.takeIf { it > 0 }?.toString() ?: "--"

    val currentWave = response.data?.wavePoints
        ?.takeIf { it.isNotEmpty() }
        ?.minByOrNull { abs(it.minutes - hourMin) }
    // A missing wave point or non-positive height shows "--".
    val waveHs = currentWave?.hs
        ?.takeIf { it > 0.0 }
        ?.let { "%.1f".format(Locale.ROOT, it) }
        ?: "--"

    // ── 布局：等分四列，用细分隔线 ──
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        MetricCol("潮流速度", currentLabel, "m/s", Modifier.weight(1f))
        MetricDivider()
        MetricCol("涨落速度", risingSpeedLabel, "m/h", Modifier.weight(1f))
        MetricDivider()
        MetricCol("当前浪高", waveHs, "m", Modifier.weight(1f))
        MetricDivider()
        MetricCol("标点风力", windScaleLabel, "级", Modifier.weight(1f))
    }
}

@Composable
private fun MetricDivider() {
    val scale = LocalWeatherScale.current
    // The divider size follows the weather scale.
    Box(
        Modifier
            .width(0.5.dp * scale)
            .height(52.dp * scale)
            .background(Color(0x1A3C3C43)),
    )
}
