package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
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
import com.peldatec.app.data.model.WeatherHourlyItem
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextSecondary

@Composable
private fun WindScaleCell(item: WeatherHourlyItem) {
    val s     = LocalWeatherScale.current
    // A windScale that isn't an integer counts as 0 and gets the lowest colour band, while the
    // label above it still shows the raw string.
    val scale = item.windScale.toIntOrNull() ?: 0
    val dot   = when {
        scale < 2  -> Color(0xFFCCBF1A)
        scale < 5  -> Color(0xFF42C25C)
        scale < 8  -> Color(0xFFF08F1A)
        else       -> Color(0xFFD13838)
    }
    Column(modifier = Modifier.width(hourColW(s)), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp * s)) {
        Text("${item.windScale}级", fontSize = (11f * s).sp, color = TideTextSecondary)
        Box(Modifier.width(22.dp * s).height(3.dp * s).clip(RoundedCornerShape(2.dp * s)).background(dot))
    }
}

@Composable
private fun FishScoreCell(score: Int, onClick: () -> Unit) {
    val s    = LocalWeatherScale.current
    // The checks run top-down, so the thresholds must stay in descending order. Any score below
    // 40, negatives included, gets the lowest band.
    val col  = when {
        score >= 80 -> Color(0xFF2ECAA5)
        score >= 60 -> Color(0xFF4F9ED4)
        score >= 40 -> Color(0xFFEFB528)
        else        -> Color(0xFFC2D3E3)
    }
    val txt  = when {
        score >= 80 -> Color(0xFF1AAB88)
        score >= 60 -> Color(0xFF3882BB)
        score >= 40 -> Color(0xFFBF8700)
        else        -> TideTextSecondary
    }
    // With score 50 the bar is 50 × 28 / 100 = 14dp before scaling by s, and score 0 is held at
    // 2dp.
    val minBarH = 28.dp * s
    // Bar fill scales with the score over a 28dp track, never thinner than 2dp
    val barH    = (score * 28 / 100f).coerceAtLeast(2f).dp * s
    Column(
        modifier = Modifier.width(hourColW(s)),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp * s)
    ) {
        Box(modifier = Modifier.width(16.dp * s).height(minBarH), contentAlignment = Alignment.BottomCenter) {
            // The track is drawn first so the coloured bar, declared after it, paints on top.
            Box(Modifier.fillMaxSize().clip(RoundedCornerShape(3.dp * s)).background(Color(0xFFF0F5FB)))
            Box(Modifier.align(Alignment.BottomCenter).width(16.dp * s).height(barH)
                .clip(RoundedCornerShape(3.dp * s)).background(col))
        }
        Text("$score", fontSize = (11f * s).sp, color = txt, fontWeight = FontWeight.Bold)
    }
}
