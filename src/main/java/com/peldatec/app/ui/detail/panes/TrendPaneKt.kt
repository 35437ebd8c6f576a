package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.ForecastDay
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextSecondary

/**
 * This is the fill for all locked-day placeholder blocks.
 */
private val GrayBlock = Color(0xFFDCE4EE)

// Card for one forecast day: date, tide and activity tags, score ring, tide chart and events.
// For membership-locked days the header shows gray placeholders and a lock icon is drawn on top.
@Composable
private fun ForecastDayCard(day: ForecastDay, index: Int, isMembership: Boolean, serverScore: Int?, onMembershipClick: () -> Unit) {
    // S scales every dp and sp size in the card.
    val S = LocalWeatherScale.current
    // This is the tallest high-tide peak of the day, passed to the chart. It is 0.0 when the day
    // has no high peaks.
    val maxHigh = day.peakPoints.filter { it.isHigh }.maxOfOrNull { it.height } ?: 0.0

        // The moon age is recomputed only when the date changes, and both labels below are
        // recomputed only when the age changes.
        val age = remember(day.date) { moonAge(day.date) }
    val (tideLabel, tideColor) = remember(age) { tideTypeLabel(age) }
    val (activityText, activityColor) = remember(age) { activityLabel(age) }
        // Only the first card (index 0) prefers the server score. Later days, or a null server
        // score, fall back to day.fishingScore.
        val score = if (index == 0 && serverScore != null) serverScore else day.fishingScore

    // Modifier order matters here. The shadow comes before the clip and uses clip = false, so the
    // clip does not cut it off. The clip comes before the background, so the white fill gets
    // rounded corners. The whole card only becomes clickable for locked days, and the ripple is
    // turned off.
    Box(
        modifier = Modifier
            .fillMaxWidth()
                        .padding(horizontal = (16 * S).dp)
            .padding(bottom = (12 * S).dp)
            .shadow(
                elevation = (3 * S).dp,
                shape = RoundedCornerShape(S.dp * 15),
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.04f),
                spotColor = Color.Black.copy(alpha = 0.04f)
            )
            .clip(RoundedCornerShape(S.dp * 15))
                        .background(Color.White)
                        .border((1 * S).dp, Color.Black.copy(alpha = 0.05f), RoundedCornerShape(S.dp * 15))
            .then(if (isMembership) Modifier.clickable(
                indication = null,
                interactionSource = remember { MutableInteractionSource() }
            ) { onMembershipClick() } else Modifier),
        contentAlignment = Alignment.TopStart
    ) {
        Column {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = (16 * S).dp).padding(top = (14 * S).dp, bottom = (6 * S).dp), verticalAlignment = Alignment.CenterVertically) {
                // Locked days hide the real date, labels and score behind gray blocks of roughly
                // the same size.
                if (isMembership) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy((5 * S).dp)) {
                        // Date placeholder: 弱化占位块
                        Box(modifier = Modifier.width((44 * S).dp).height((18 * S).dp).clip(RoundedCornerShape(S.dp * 4)).background(GrayBlock))
                        // Label row placeholders
                        Row(horizontalArrangement = Arrangement.spacedBy((5 * S).dp), verticalAlignment = Alignment.Top) {
                            Box(modifier = Modifier.width((32 * S).dp).height((14 * S).dp).clip(RoundedCornerShape(S.dp * 4)).background(GrayBlock))
                            Box(modifier = Modifier.width((30 * S).dp).height((14 * S).dp).clip(RoundedCornerShape(S.dp * 4)).background(GrayBlock))
                            Box(modifier = Modifier.width((30 * S).dp).height((14 * S).dp).clip(RoundedCornerShape(S.dp * 4)).background(GrayBlock))
                        }
                    }
                    // Score ring placeholder (no text): background circle + smaller circle
                    Box(modifier = Modifier.size((50 * S).dp).clip(CircleShape).background(GrayBlock), contentAlignment = Alignment.Center) {
                        Box(modifier = Modifier.size((38 * S).dp).clip(CircleShape).background(GrayBlock))
                    }
                } else {
                    Column(modifier = Modifier.weight(1f)) {
                        Row(horizontalArrangement = Arrangement.spacedBy((6 * S).dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(dayLabel(day, index), fontSize = (20 * S).sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(modifier = Modifier.height((3 * S).dp))
                        Row(horizontalArrangement = Arrangement.spacedBy((5 * S).dp), verticalAlignment = Alignment.CenterVertically) {
                            // A date of ten or more characters in "yyyy-MM-dd" form loses its
                            // first five characters, so "MM-dd" is shown as "MM/dd". Shorter
                            // strings are shown as they are, and the length check keeps
                            // substring(5) from throwing.
                            Text(if (day.date.length >= 10) day.date.substring(5).replace("-", "/") else day.date, color = TideTextSecondary, fontSize = (13 * S).sp)
                            Text(tideLabel, modifier = Modifier.clip(RoundedCornerShape(S.dp * 4)).background(tideColor.copy(alpha = 0.12f)).padding(horizontal = (5 * S).dp, vertical = (2 * S).dp), color = tideColor, fontSize = (11 * S).sp, fontWeight = FontWeight.Medium)
                            Text(activityText, modifier = Modifier.clip(RoundedCornerShape(S.dp * 4)).background(activityColor.copy(alpha = 0.12f)).padding(horizontal = (5 * S).dp, vertical = (2 * S).dp), color = activityColor, fontSize = (11 * S).sp, fontWeight = FontWeight.Medium)
                        }
                    }
                    MiniScoreRing(score)
                }
            }
            // Tide chart with labels
            MiniTideChartWithLabels(day, maxHigh, isMembership, Modifier.fillMaxWidth().height((124 * S).dp).padding(horizontal = (8 * S).dp))
            Spacer(modifier = Modifier.height((4 * S).dp))
            // Locked days get a placeholder grid in place of the day's events.
            if (isMembership) LockedEventGrid() else EventGrid(day)
        }
        // This icon is declared after the Column, so it is drawn on top of the placeholders,
        // centred over the whole card.
        if (isMembership) {
            Icon(Icons.Default.Lock, null, modifier = Modifier.size((18 * S).dp).align(Alignment.Center), tint = Color(0xFF59ADE3))
        }
    }
}
