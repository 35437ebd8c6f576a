package com.peldatec.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.ui.theme.TideTextSecondary
import kotlin.math.sin

private fun DrawScope.drawWave(phase: Float, yFrac: Float, freq: Float, amp: Float, color: Color) {
    val baseY = size.height * yFrac
    val pts = (0..80).map { i ->
        val t = i.toFloat() / 80
        val x = size.width * t
        // Phase shifts the wave sideways and freq is the number of full sine cycles across the
        // width. With freq 2 there are two crests, and y always stays within baseY ± amp.
        val y = sin(t * freq * 2f * Math.PI.toFloat() + phase) * amp + baseY
        Offset(x, y)
    }
    val path = Path().apply {
        moveTo(pts[0].x, pts[0].y)
        // Smooth the curve by bending through each point towards the midpoint with the next one
        for (i in 1 until pts.size - 1) {
            val mx = (pts[i].x + pts[i + 1].x) / 2f
            val my = (pts[i].y + pts[i + 1].y) / 2f
            quadraticTo(pts[i].x, pts[i].y, mx, my)
        }
        // Close the shape along the bottom edge so the area under the wave is filled.
        lineTo(size.width, size.height)
        lineTo(0f, size.height)
        close()
    }
    // Y grows downward, so minY is the highest crest. The gradient is fully opaque there and fades
    // to transparent at the bottom.
    val minY = pts.minOf { it.y }
    drawPath(
        path = path,
        brush = Brush.verticalGradient(
            listOf(color, color.copy(alpha = 0f)),
            startY = minY,
            endY = size.height
        )
    )
}

@Composable
private fun MetricCol(
    content: @Composable () -> Unit,
    label: String,
    value: String,
    showDivider: Boolean,
    modifier: Modifier,
) {
    val sf = LocalWeatherScale.current
    // Min intrinsic height gives the box the column's height, so the divider's fillMaxHeight spans
    // the column and does not stretch further.
    Box(modifier = modifier.height(IntrinsicSize.Min)) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp * sf),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(3.dp * sf),
        ) {
            content()
            Text(label, color = TideTextPrimary, fontSize = (14f * sf).sp, fontWeight = FontWeight.SemiBold)
            Text(value, color = TideTextSecondary, fontSize = (12f * sf).sp)
        }
        if (showDivider) {
            // position divider at the right edge
            Box(
                modifier = Modifier
                    .width(0.5f.dp * sf)
                    .fillMaxHeight()
                    .align(Alignment.CenterEnd)
                    .background(Color(0x3C, 0x3C, 0x43, 0x14))
            )
        }
    }
}

@Composable
fun SectionHeader(title: String, trailing: (@Composable () -> Unit)? = null) {
    val sf = LocalWeatherScale.current
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp * sf).padding(top = 20.dp * sf, bottom = 8.dp * sf),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            title.uppercase(),
            Modifier.weight(1f),
            color = TideTextSecondary,
            fontSize = (13f * sf).sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = (sf * 0.9f).sp,
        )
        trailing?.invoke()
    }
}
