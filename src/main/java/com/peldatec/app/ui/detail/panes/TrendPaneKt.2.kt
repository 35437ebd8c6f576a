@file:JvmName("TrendPaneKt")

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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.peldatec.app.ui.theme.LocalWeatherScale

private val GrayBlock = Color(0xFFDCE4EE)
private val Separator07 = Color(0x123C3C43)

@Composable
private fun LockedEventGrid() {
    // Every dp value below, stroke widths included, is multiplied by this scale, so the grid grows
    // or shrinks as one piece.
    val s = LocalWeatherScale.current
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp * s)
            .drawWithContent {
                // The modifier comes after padding, so this top hairline spans only the inset
                // width, not the full row, and is drawn before the content.
                drawLine(
                    color = Separator07,
                    start = Offset(0f, 0f),
                    end = Offset(size.width, 0f),
                    strokeWidth = 0.5.dp.toPx() * s,
                )
                drawContent()
            },
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            repeat(4) { i ->
                // Vertical separator on the right edge of every cell except the last
                val divider = if (i < 3) {
                    Modifier.drawWithContent {
                        drawContent()
                        // Drawn after the content so it sits on top of it. Placement is measured
                        // inside the cell's vertical padding.
                        drawLine(
                            color = Separator07,
                            start = Offset(size.width, 12.dp.toPx() * s),
                            end = Offset(size.width, size.height - 12.dp.toPx() * s),
                            strokeWidth = 0.5.dp.toPx() * s,
                        )
                    }
                } else Modifier
                // weight(1f) gives the four cells equal widths.
                Column(
                    Modifier.weight(1f)
                        .padding(top = 10.dp * s, bottom = 14.dp * s)
                        .then(divider),
                    verticalArrangement = Arrangement.spacedBy(5.dp * s),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        Modifier
                            .width(44.dp * s)
                            .height(22.dp * s)
                            .clip(RoundedCornerShape(8.dp * s))
                            .background(GrayBlock),
                    )
                    Box(
                        Modifier
                            .width(40.dp * s)
                            .height(18.dp * s)
                            .clip(RoundedCornerShape(4.dp * s))
                            .background(GrayBlock),
                    )
                    Box(
                        Modifier
                            .width(34.dp * s)
                            .height(15.dp * s)
                            .clip(RoundedCornerShape(4.dp * s))
                            .background(GrayBlock),
                    )
                }
            }
        }
    }
}
