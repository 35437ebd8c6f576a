package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import com.peldatec.app.ui.components.SfIconFishFill
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextSecondary

@Composable
private fun SolunarArrow(modifier: Modifier = Modifier) {
    val scale = LocalWeatherScale.current
    Canvas(modifier.size(width = 22.dp * scale, height = 9.dp * scale)) {
        val lineY = size.height / 2f
        // Every pixel length is multiplied by scale so the arrow keeps its proportions as the
        // canvas grows.
        val stroke = 1.8f.dp.toPx() * scale
        val left = 4.dp.toPx() * scale
        val right = size.width - 4.dp.toPx() * scale
        // Main line.
        drawLine(TideTextSecondary, Offset(left, lineY), Offset(right, lineY), strokeWidth = stroke, cap = StrokeCap.Round)
        // Arrowhead at right.
        val headLen = 4.dp.toPx() * scale
        // With the 9dp height the centre line sits at 4.5dp, and a 2.8dp spread plus half the
        // 1.8dp stroke reaches 3.7dp, so the barbs stay inside the canvas at any scale.
        val headSpread = 2.8f.dp.toPx() * scale
        drawLine(TideTextSecondary, Offset(right - headLen, lineY - headSpread), Offset(right, lineY), strokeWidth = stroke, cap = StrokeCap.Round)
        drawLine(TideTextSecondary, Offset(right - headLen, lineY + headSpread), Offset(right, lineY), strokeWidth = stroke, cap = StrokeCap.Round)
    }
}

@Composable
private fun FishIconComposable(opacity: Float = 0.72f, large: Boolean = false, sizeScale: Float = 1f, modifier: Modifier = Modifier) {
    // The base size is multiplied by both the weather scale and sizeScale, so large at a scale of
    // 1.5 gives 33dp.
    val size = if (large) 22 else 18
    SfIconFishFill(
        Color(0xFF505058).copy(alpha = opacity),
        modifier,
        size.dp * LocalWeatherScale.current * sizeScale,
    )
}
