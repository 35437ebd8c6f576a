package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.ForecastDay
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextSecondary

private val Separator07 = Color(0x123C3C43)
private val iOSBlue = Color(0xFF007AFF)

/** Up to four peaks of the day in hour order: tide tag, time and height. */
@Composable
private fun EventGrid(day: ForecastDay) {
    val scale = LocalWeatherScale.current
    // Sorting happens before take(4), so the four earliest peaks are kept. If the list is empty,
    // the row is empty and only the top separator shows.
    val peaks = day.peakPoints.sortedBy { it.hour }.take(4)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = (10 * scale).dp)
            .drawWithContent {
                // This is drawn before drawContent, so the hairline sits under the row content
                // along the top edge of the padded area.
                drawLine(
                    Separator07,
                    androidx.compose.ui.geometry.Offset(0f, 0f),
                    androidx.compose.ui.geometry.Offset(size.width, 0f),
                    strokeWidth = (0.5f * scale).dp.toPx(),
                )
                drawContent()
            },
    ) {
        // IntrinsicSize.Min gives every column the height of the tallest one, so the divider lines
        // between columns all have the same length.
        Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            peaks.forEachIndexed { i, p ->
                val isHigh = p.isHigh
                val tone = if (isHigh) iOSBlue else TideTextSecondary
                // Equal weights split the width evenly, so two peaks each get half the width.
                Column(
                    Modifier.weight(1f)
                        .padding(top = (10 * scale).dp, bottom = (14 * scale).dp)
                        .then(
                            if (i < peaks.size - 1) Modifier.drawWithContent {
                                drawContent()
                                val x = size.width
                                drawLine(
                                    Separator07,
                                    androidx.compose.ui.geometry.Offset(x, (12 * scale).dp.toPx()),
                                    androidx.compose.ui.geometry.Offset(x, size.height - (12 * scale).dp.toPx()),
                                    strokeWidth = (0.5f * scale).dp.toPx(),
                                )
                            } else Modifier
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy((4 * scale).dp),
                ) {
                    // 涨/退 tag: drawn arrow plus label.
                    Row(
                        Modifier
                            .clip(RoundedCornerShape((8 * scale).dp))
                            .background(if (isHigh) iOSBlue.copy(alpha = 0.09f) else Separator07)
                            .padding(horizontal = (8 * scale).dp, vertical = (4 * scale).dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy((3 * scale).dp),
                    ) {
                        SfTideArrow(isHigh, tone, Modifier.size((9 * scale).dp))
                        Text(if (isHigh) "涨" else "退", color = tone, fontSize = (12 * scale).sp)
                    }
                    Text(
                        p.time,
                        color = Color.Black,
                        fontSize = (14 * scale).sp,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    )
                    // Locale.ROOT always uses '.' as the decimal mark, whatever the device locale;
                    // for example, 1.25 becomes "1.2m" or "1.3m" by rounding.
                    Text(
                        String.format(java.util.Locale.ROOT, "%.1fm", p.height),
                        color = TideTextSecondary,
                        fontSize = (12 * scale).sp,
                    )
                }
            }
        }
    }
}
