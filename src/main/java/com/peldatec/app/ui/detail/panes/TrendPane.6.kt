package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.ForecastDay
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.ui.theme.TideTextSecondary

@Composable
private fun RangeSummaryItem(
    label: String,
    dayLabel: String,
    range: String,
    ratio: Float,
    barColor: Color,
    modifier: Modifier,
) {
    // Every size and font below is multiplied by this scale so the whole item grows or shrinks
    // together.
    val scale = LocalWeatherScale.current
    val barW = 14.dp * scale
    val barMaxH = 44.dp * scale
    Row(
        modifier = modifier.padding(horizontal = 16.dp * scale, vertical = 14.dp * scale),
        horizontalArrangement = Arrangement.spacedBy(12.dp * scale),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The fixed-height track, with the bar anchored to its bottom, keeps bars of different
        // ratios aligned on one baseline.
        Box(
            modifier = Modifier.width(barW).height(barMaxH),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The ratio is clamped to 0.04..1, so a zero or negative ratio still draws a visible
            // stub and values above 1 never overflow the track; at scale 1 the minimum is 44 ×
            // 0.04 = 1.76dp.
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
            // Kept to one line so a long label never pushes the range text down.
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
 * A null day gives an empty label; indices 0–2 get fixed relative names whatever the date holds.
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
