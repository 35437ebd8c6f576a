package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import com.peldatec.app.ui.theme.LocalWeatherScale

// Draws the up-down arrows icon, sized by the weather scale and stroked in the given colour.

@Composable
private fun UpDownArrowsIcon(color: Color) {
    // Base size: 11×13dp
    val s = LocalWeatherScale.current
    val w = 11.dp * s; val h = 13.dp * s

    Canvas(modifier = Modifier.size(w, h)) {
        // Stroke and head sizes scale with s, like the canvas, so proportions hold at any weather
        // scale.
        val sw = (1.3f.dp * s).toPx()
        val headW = (2.6f.dp * s).toPx()
        val lx = size.width * 0.27f   // left arrow x
        val rx = size.width * 0.73f   // right arrow x
        val yTop = size.height * 0.10f
        val yBot = size.height * 0.90f
        val yMid = size.height * 0.50f

        // 左侧向上箭头（竖线，顶端 Λ 形箭头）
        drawLine(color, Offset(lx, yBot), Offset(lx, yTop + headW*0.8f), sw, cap = StrokeCap.Round)
        // Each wing runs 0.75·headW sideways and headW down from the tip, which is 1.95dp by 2.6dp
        // at scale 1. The shaft above stops 0.8·headW short so its round cap stays behind the tip.
        drawLine(color, Offset(lx, yTop), Offset(lx - headW*0.75f, yTop + headW), sw, cap = StrokeCap.Round)
        drawLine(color, Offset(lx, yTop), Offset(lx + headW*0.75f, yTop + headW), sw, cap = StrokeCap.Round)

        // 右侧向下箭头（竖线，底端 V 形箭头）
        drawLine(color, Offset(rx, yTop), Offset(rx, yBot - headW*0.8f), sw, cap = StrokeCap.Round)
        // Mirrors the left head, pointing down from yBot.
        drawLine(color, Offset(rx, yBot), Offset(rx - headW*0.75f, yBot - headW), sw, cap = StrokeCap.Round)
        drawLine(color, Offset(rx, yBot), Offset(rx + headW*0.75f, yBot - headW), sw, cap = StrokeCap.Round)
    }
}
