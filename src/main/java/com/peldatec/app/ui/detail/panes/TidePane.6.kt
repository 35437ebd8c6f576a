package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.theme.LocalWeatherScale

/**
 * Draws one calendar day. Only days in the shown month whose offset from today falls within
 * 0..maxDiff can be tapped, and a tap reports that offset.
 */
@Composable
private fun CalDayCell(
    day: CalDay, selectedDiff: Int, maxDiff: Int,
    color: Color,
    onClick: (Int) -> Unit, modifier: Modifier = Modifier,
) {
    // All sizes scale by this factor. For example, 1.25 gives a 45dp circle and 25sp text.
    val weatherScale = LocalWeatherScale.current
    val inRange     = day.isCurrentMonth && day.diffFromToday in 0..maxDiff
    val isSelected  = day.isCurrentMonth && day.diffFromToday == selectedDiff
    val isToday     = day.isCurrentMonth && day.diffFromToday == 0

    // Branch order matters. Days outside the month are dimmed first, and selection wins over the
    // out-of-range dimming, so a selected day always shows white text.
    val textColor = when {
        !day.isCurrentMonth  -> Color.Black.copy(alpha = 0.22f)
        isSelected           -> Color.White
        !inRange             -> Color.Black.copy(alpha = 0.28f)
        isToday              -> color
        else                 -> Color.Black.copy(alpha = 0.85f)
    }
    val weight = if (isSelected || isToday) FontWeight.SemiBold else FontWeight.Normal

    // Days outside the range get no click handler, so they never call onClick.
    Box(
        modifier = modifier.then(
            if (inRange) Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication=null
            ) { onClick(day.diffFromToday) } else Modifier
        ),
        contentAlignment = Alignment.Center,
    ) {
        // Selected is checked before today, so a selected today gets the filled circle rather than
        // the ring.
        when {
            isSelected -> {
                // Filled accent circle
                Box(
                    modifier = Modifier
                        .size((36f * weatherScale).dp)
                        .clip(androidx.compose.foundation.shape.CircleShape)
                        .background(color),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(day.dayNum.toString(), color = textColor, fontSize = (20f * weatherScale).sp, fontWeight = weight)
                }
            }
            isToday -> {
                // Accent ring, no fill
                Box(
                    modifier = Modifier
                        .size((36f * weatherScale).dp)
                        .clip(androidx.compose.foundation.shape.CircleShape)
                        .border((1.5f * weatherScale).dp, color, androidx.compose.foundation.shape.CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(day.dayNum.toString(), color = textColor, fontSize = (20f * weatherScale).sp, fontWeight = weight)
                }
            }
            else -> Text(day.dayNum.toString(), color = textColor, fontSize = (20f * weatherScale).sp, fontWeight = weight)
        }
    }
}
