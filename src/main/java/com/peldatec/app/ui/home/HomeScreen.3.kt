package com.peldatec.app.ui.home

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import kotlin.math.PI

// Animated wave canvas: two wave layers driven by infinite transitions with different periods.
@Composable
private fun WaveCanvas(
    modifier: Modifier = Modifier
) {
    val transition = rememberInfiniteTransition(label = "wave")
    
    // Linear easing keeps phase speed constant. One 2π cycle takes 15,870 ms here and 9,700 ms for
    // phase2, so the layers drift against each other.
    val phase1 by transition.animateFloat(
        initialValue = 0f,
        targetValue = 2f * PI.toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(15_870, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "p1"
    )
    
    val phase2 by transition.animateFloat(
        initialValue = 0f,
        targetValue = 2f * PI.toFloat(),
        animationSpec = infiniteRepeatable(
            animation = tween(9_700, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "p2"
    )

    Canvas(modifier = modifier) {
        // Amplitude is 18% of canvas height, so a 1000 px canvas gives 180 px. Channels are
        // divided by 255f because Color takes floats in 0..1.
        drawWave(phase1, 0.5f, 2.2f, size.height * 0.18f, Color(80f / 255f, 140f / 255f, 200f / 255f, 0.55f))
        // Drawn second, so this layer paints over the first.
        drawWave(phase2, 0.68f, 3.1f, size.height * 0.12f, Color(110f / 255f, 165f / 255f, 215f / 255f, 0.35f))
    }
}
