package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.peldatec.app.data.model.FishingScoreResponse
import com.peldatec.app.data.model.TideResponse
import com.peldatec.app.ui.theme.LocalWeatherScale
import java.util.Calendar

private val PageBg = Color(0xFFFAFAFA)

private fun calDayCellClick(onSelect: (Int) -> Unit, day: CalDay) {
    onSelect(day.diffFromToday)
}

/**
 * 统一的潮汐区域 — 时间轴 + 智能指标 + 交互图表，合为一块不留缝。
 */
@Composable
private fun UnifiedTideSection(
    response: TideResponse,
    ringIndex: Int,
    fishingScore: FishingScoreResponse?,
    hourOverride: Double?,
    onTimeSelected: (Double) -> Unit,
) {
    val ds = LocalWeatherScale.current
    val d = response.data
    // Null data yields empty lists, so children still render.
    val tidePoints = d?.tidePoints ?: emptyList()
    val peakPoints = d?.peakPoints ?: emptyList()
    val currentPoints = d?.currentPoints ?: emptyList()
    // Re-parsed only when fishingScore changes.
    val solunarWindows = remember(fishingScore) {
        parseSolunarWindows(fishingScore?.solunar)
    }
    // Computed once when this section enters composition and never refreshed, so it stays fixed
    // while shown. Fractional hour, e.g. 14:30 gives 14.5.
    val currentHour = remember {
        val now = Calendar.getInstance()
        now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60.0
    }
    // A user-selected time wins over the clock for the header and metrics; the chart gets both
    // separately.
    val hour = hourOverride ?: currentHour

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PageBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ① 时间轴标题
        TideRingHeader(response, ringIndex, tidePoints, peakPoints, hour)

        // ② 智能指标行
        InlineTideMetrics(response, tidePoints, currentPoints, hour)

        // ③ 图表本体 — 无额外 padding / bg，直接挨着
        InteractiveTideChart(tidePoints, peakPoints, solunarWindows, hourOverride, currentHour, onTimeSelected)
    }
}
