package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.PeakPoint
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideBlue
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.ui.theme.TideTextSecondary
import java.util.Locale

@Composable
private fun TideEventCards(events: List<PeakPoint>) {
    // Every dp and sp size below is multiplied by this scale.
    val ws = LocalWeatherScale.current
    // An empty list draws no card at all, not an empty one.
    if (events.isEmpty()) return
    // Sorted by minutes so the columns always run left to right in time order, whatever order the
    // caller passes; sortedBy is stable, so events with equal minutes keep their input order.
    val sorted = events.sortedBy { it.minutes }
    Row(
        modifier = Modifier.fillMaxWidth().iOSCard(radius = 10.dp * ws, ws = ws),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        sorted.forEachIndexed { index, event ->
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 74.dp * ws),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Weighted spacer takes the spare height above the value block.
                Spacer(Modifier.weight(1f).defaultMinSize(minHeight = 16.dp * ws))
                Row(horizontalArrangement = Arrangement.spacedBy(1.dp * ws), verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = String.format(Locale.ROOT, "%.2f", event.height),
                        color = TideTextPrimary,
                        fontSize = 17.sp * ws,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.4f).sp * ws,
                    )
                    Text("m", modifier = Modifier.padding(bottom = 1.dp * ws), color = TideTextSecondary, fontSize = 11.sp * ws)
                }
                Spacer(Modifier.height(5.dp * ws))
                Text(event.time, color = TideTextSecondary, fontSize = 12.sp * ws)
                Spacer(Modifier.height(10.dp * ws))
                // Blue bar marks a high tide and red a low one.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(3.dp * ws)
                        .background((if (event.isHigh) TideBlue else Color(0xFFE04545)).copy(alpha = if (event.isHigh) 0.35f else 0.28f))
                )
            }
            // Dividers go only between columns, so n events give n - 1 dividers and none at the
            // edges.
            if (index < sorted.size - 1) {
                Box(
                    Modifier
                        .width(0.5.dp * ws)
                        .height(58.dp * ws)
                        .align(Alignment.CenterVertically)
                        .background(Color(0x0F3C3C43))
                )
            }
        }
    }
}
