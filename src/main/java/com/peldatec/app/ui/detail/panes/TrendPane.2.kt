package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.ForecastDay
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextSecondary

// Legend colors for the high and low water-level lines.
private val TrendBlue = Color(0xFF5F98CD)
/**
 * Alpha byte 0x73 is 115 of 255, about 45% opacity, so the low-water line reads as a fainter shade
 * of the high-water blue.
 */
private val TrendBlue45 = Color(0x735F98D0)

@Composable
private fun TrendSectionView(list: List<ForecastDay>, selectedIndex: Int) {
    // Every dp and sp size in this pane is multiplied by this scale, except the chart height.
    val s = LocalWeatherScale.current
    // Chart height tracks the screen width, not the weather scale, at 390/700 × 8/9 of it: a 360
    // dp wide screen gives 360 × 390 / 700 × 8 / 9 ≈ 178 dp.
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

@Composable
private fun LegendCapsule(color: Color, label: String) {
    val s = LocalWeatherScale.current
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp * s)) {
        // CircleShape rounds the 3 dp tall bar's ends into a pill-shaped legend swatch.
        Box(Modifier.width(24.dp * s).height(3.dp * s).clip(CircleShape).background(color))
        Text(label, color = TideTextSecondary, fontSize = 13f.sp * s)
    }
}
