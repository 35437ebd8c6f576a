package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.peldatec.app.data.model.ForecastDay
import com.peldatec.app.ui.theme.LocalWeatherScale
import java.util.Locale
import kotlin.collections.maxOrNull

private val TrendBlue82 = Color(0xD15F98CD) // rgba(95,152,205,0.82)
private val TrendBlue35 = Color(0x595F98CD) // rgba(95,152,205,0.35)
private val Separator08 = Color(0x143C3C43) // rgba(60,60,67,0.08)

@Composable
private fun TrendRangeCard(days: List<ForecastDay>) {
    val s = LocalWeatherScale.current
    // 每天的全天潮差（最高 - 最低），用于「最大 / 最小潮差」卡。
    val ranges = remember(days) {
        days.map { day ->
            val hi = day.peakPoints.filter { it.isHigh }.maxOfOrNull { it.height } ?: 0.0
            val lo = day.peakPoints.filter { !it.isHigh }.minOfOrNull { it.height } ?: 0.0
            (hi - lo).coerceAtLeast(0.0)
        }
    }
    // An empty day list yields no ranges, so the card is not drawn at all. On ties the first day
    // wins, so equal ranges put the same day in both cards.
    val maxIdx = ranges.withIndex().maxByOrNull { it.value } ?: return
    val minIdx = ranges.withIndex().minByOrNull { it.value } ?: return
    // The 1.0 floor avoids dividing by zero and keeps small ranges from filling the bar: a largest
    // range of 0.6 m gives a bar fraction of 0.6, not 1.0.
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
            title = "最大潮差",
            label = rangeDayLabel(days.getOrNull(maxIdx.index), maxIdx.index),
            value = String.format(Locale.ROOT, "%.1fm", maxIdx.value),
            frac = (maxIdx.value / maxVal).toFloat(),
            barColor = TrendBlue82,
            modifier = Modifier.weight(1f),
        )
        Box(
            modifier = Modifier
                .width(0.5.dp * s)
                .fillMaxHeight()
                .padding(vertical = 14.dp * s)
                .background(Separator08),
        )
        RangeSummaryItem(
            title = "最小潮差",
            label = rangeDayLabel(days.getOrNull(minIdx.index), minIdx.index),
            value = String.format(Locale.ROOT, "%.1fm", minIdx.value),
            frac = (minIdx.value / maxVal).toFloat(),
            barColor = TrendBlue35,
            modifier = Modifier.weight(1f),
        )
    }
}
