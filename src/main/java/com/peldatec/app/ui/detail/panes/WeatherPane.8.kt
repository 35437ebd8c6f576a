package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.HourlyScore
import com.peldatec.app.data.model.WeatherHourlyItem
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextSecondary
import java.util.Calendar

private val VipGold = Color(0xFFCC941A)
private val VipGoldBg = Color(0xFFFFEDB3)

@Composable
private fun HourlyCard(
    hours: List<WeatherHourlyItem>,
    hasFishingAccess: Boolean,
    fishScores: List<HourlyScore>,
    onFishClick: () -> Unit,
) {
    val s = LocalWeatherScale.current
    val density = LocalDensity.current
    // Pixels per dp, used only for the scroll offset.
    val dp = density.density

    // Width of one hour column and the gap between columns, in dp.
    val colW = hourColW(s)
    val gap = hourGap(s)
    // Local device hour, compared with the first two characters of each label. The match uses -1
    // for unparseable labels, so such labels never count as now.
    val hourNow = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

    // Hours ordered by the leading two digits of their label.
    val sorted = hours.sortedBy { it.hour.take(2).toIntOrNull() ?: 0 }

    // Weather text of the current hour drives the rain hint shown in every cell.
    val nowText = sorted
        .firstOrNull { (it.hour.take(2).toIntOrNull() ?: -1) == hourNow }
        ?.text ?: ""
    // With no label for the current hour, nowText is empty and that empty text sets the rain hint
    // for every cell.
    val intensity = rainIntensityFor(nowText)

    val tempsNumber = sorted.map { it.temp.toFloat() }

    // The range is padded by 1 degree each side so the extremes don't touch the sparkline edges.
    // For example, temps 18..24 give tMin 17, tMax 25 and tSpan 8. An empty list falls back to
    // -1..31.
    val tMin = (tempsNumber.minOrNull() ?: 0f) - 1f
    val tMax = (tempsNumber.maxOrNull() ?: 30f) + 1f
    // Keeps the span at 1 or more for the sparkline's scaling.
    val tSpan = (tMax - tMin).coerceAtLeast(1f)

    // Scroll so that the hour before the current one sits at the left edge.
    val curIdx = sorted.indexOfFirst { (it.hour.take(2).toIntOrNull() ?: -1) == hourNow }
    val scrollState = rememberScrollState()
    // Keyed on the item count only, so the scroll runs again when the number of hours changes, not
    // when the clock passes into a new hour.
    LaunchedEffect(sorted.size) {
        // No scroll happens when the current hour is the first column or is absent (curIdx -1).
        if (curIdx > 0) {
            // scrollTo takes pixels, so the column stride is converted from dp by the density
            // factor. For example, colW 48, gap 8, density 2.75 and curIdx 5 give 4 × 56 × 2.75 =
            // 616 px. The 12 dp start padding of the inner column is not added.
            scrollState.scrollTo(((curIdx - 1) * ((colW + gap).dp * dp).value).toInt())
        }
    }
    val cardShape = RoundedCornerShape(15.dp * s)
    Column(
        modifier = Modifier
            .shadow(3.dp * s, cardShape, ambientColor = Color.Black.copy(alpha = 0.02f), spotColor = Color.Black.copy(alpha = 0.04f), clip = false)
            .clip(cardShape)
            .background(Color.White)
            .border(1.dp * s, Color.Black.copy(alpha = 0.05f), cardShape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "逐时天气",
            fontSize = 15.sp * s, fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .padding(horizontal = 14.dp * s)
                .padding(top = 14.dp * s)
                .padding(bottom = 10.dp * s),
        )
        // Total width of all hour columns plus the gaps between them.
        val rowContentW = colW * sorted.size + gap * (sorted.size - 1)

        // Hour cells, sparkline, wind scale and fish activity scroll together horizontally.
        Row(
            modifier = Modifier.horizontalScroll(scrollState),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 12.dp * s)
                    .padding(bottom = 14.dp * s),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Every per-hour row uses the same gap, and the sparkline and divider use
                // rowContentW, so the columns line up vertically.
                Row(horizontalArrangement = Arrangement.spacedBy(gap.dp), verticalAlignment = Alignment.Top) {
                    sorted.forEach { item ->
                        val isNow = (item.hour.take(2).toIntOrNull() ?: -1) == hourNow
                        HourlyCell(item = item, isNow = isNow, intensity = intensity)
                    }
                }

                // Temperature sparkline spanning the same width as the hour cells.
                Box(
                    modifier = Modifier
                        .padding(vertical = 6.dp * s)
                ) {
                    HourlySparkline(
                        temps = tempsNumber, tempMin = tMin, tempSpan = tSpan,
                        count = sorted.size, hourNow = hourNow, items = sorted,
                        modifier = Modifier
                            .width(rowContentW.dp)
                            .height(48.dp * s),
                    )
                }

                Row(
                    modifier = Modifier.padding(top = 6.dp * s),
                    horizontalArrangement = Arrangement.spacedBy(gap.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    sorted.forEach { item ->
                        WindScaleCell(item = item)
                    }
                }

                Box(
                    modifier = Modifier
                        .padding(top = 10.dp * s)
                        .width(rowContentW.dp)
                        .height((0.5f * s).dp)
                        .background(Color(0xFFF0F5FA))
                )

                Row(
                    modifier = Modifier
                        .padding(top = 10.dp * s)
                        .padding(bottom = 2.dp * s),
                    horizontalArrangement = Arrangement.spacedBy(4.dp * s),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "鱼类活跃度", fontSize = 11.sp * s, fontWeight = FontWeight.Medium,
                        color = TideTextSecondary,
                    )
                    // VIP badge, always shown
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(3.dp * s))
                            .background(VipGoldBg)
                            .padding(horizontal = 4.dp * s, vertical = (1.5f * s).dp),
                    ) {
                        Text("VIP", fontSize = 9.sp * s, fontWeight = FontWeight.ExtraBold, color = VipGold)
                    }
                }

                Row(horizontalArrangement = Arrangement.spacedBy(gap.dp), verticalAlignment = Alignment.Top) {
                    sorted.forEach { item ->
                        val hourInt = item.hour.take(2).toIntOrNull() ?: 0
                        // Hours missing from fishScores show 0. Unparseable labels look up hour 0
                        // here, unlike the now check.
                        val score = fishScores.find { it.hour == hourInt }?.score ?: 0
                        // Locked and unlocked cells share onFishClick. Access only changes which
                        // cell is drawn.
                        if (hasFishingAccess) {
                            FishScoreCell(score = score, onClick = onFishClick)
                        } else {
                            FishLockedCell(onClick = onFishClick)
                        }
                    }
                }
            }
        }
    }
}
