package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideBlue
import com.peldatec.app.ui.theme.TideTextPrimary

// Fish score ring: a weather-scaled arc showing the score (out of 100), with the score number
// and a row of fish icons in its centre.
@Composable
private fun FishScoreRing(score: Int) {
    val scale = LocalWeatherScale.current
    val fishRing = 7.5f
    // The stroke is centred on the canvas edge, so at scale 1 half of the 7.5dp stroke spills
    // outside the 56dp canvas (about 63.5dp in all). The 68dp box leaves room for that.
    Box(Modifier.size(68.dp * scale), contentAlignment = Alignment.Center) {
        // Score ring
        Canvas(Modifier.size(56.dp * scale)) {
            // The full grey track is drawn first so the blue score arc paints over it. Both use
            // the same stroke width so they overlap exactly.
            drawArc(Color(0xFFE5EEF6), startAngle = -90f, sweepAngle = 360f, useCenter = false,
                style = Stroke(width = (fishRing * scale).dp.toPx(), cap = StrokeCap.Round))
            // The sweep starts at 12 o'clock (-90°) and grows clockwise with the score, so a score
            // of 75 gives 270°. The value is not clamped here.
            drawArc(TideBlue, startAngle = -90f, sweepAngle = 360f * (score / 100f), useCenter = false,
                style = Stroke(width = (fishRing * scale).dp.toPx(), cap = StrokeCap.Round))
        }
        // Score number with fish icons below
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp * scale),
        ) {
            Text(
                "$score",
                color = TideTextPrimary,
                fontSize = (18 * scale).sp,
                fontWeight = FontWeight.Bold,
            )
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(1.dp * scale))
            {
                // The outer two icons use identical arguments so the row stays symmetric around
                // the larger middle fish.
                FishIconComposable(0.4f, false, 0.35f)
                FishIconComposable(0.58f, false, 0.5f)
                FishIconComposable(0.4f, false, 0.35f)
            }
        }
    }
}
