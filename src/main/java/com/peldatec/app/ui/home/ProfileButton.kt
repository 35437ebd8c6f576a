package com.peldatec.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.components.SfIconPerson

/**
 * The badge is drawn only for a positive unread count. Zero or a negative count shows just the
 * icon.
 */
@Composable
private fun profileButton(
    s: Float,
    onProfileClick: () -> Unit,
    unreadBadge: State<Int>,
) {
    // Remembered so the same interaction source survives recomposition and the ripple keeps its
    // press state.
    val interactionSource = remember { MutableInteractionSource() }
    // The ripple is unbounded, but its 18dp*s radius stays within the 44dp*s tap box, whose
    // half-width is 22dp*s.
    Box(
        modifier = Modifier
            .padding(start = 8.dp * s)
            .size(44.dp * s)
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(bounded = false, radius = 18.dp * s),
                onClick = onProfileClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        SfIconPerson(
            color = iOSBlue,
            size = 22.dp * s,
        )
        // Reading value here makes this box recompose when the unread count changes.
        val badgeCount = unreadBadge.value
        if (badgeCount > 0) {
            // Counts above 99 are capped, so 150 shows "99+".
            val badgeText = if (badgeCount > 99) "99+" else "$badgeCount"
            // Single digits get a round badge, wider counts a pill
            val badgeWidth = (if (badgeCount < 10) 18.dp else 22.dp) * s
            // An 18dp height with a 9dp corner radius makes the 18dp-wide badge a circle and the
            // 22dp-wide one a pill.
            val badgeHeight = 18.dp * s
            // The badge is shifted 4dp*s right and 2dp*s up so it overhangs the top-end corner of
            // the icon box.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 4.dp * s, y = (-2).dp * s)
                    .size(width = badgeWidth, height = badgeHeight)
                    .clip(RoundedCornerShape(9.dp * s))
                    .background(Color(0xFFFF3B30))
                    .border(
                        width = 1.5f.dp * s,
                        color = Color.White,
                        shape = RoundedCornerShape(9.dp * s),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = badgeText,
                    color = Color.White,
                    fontSize = (11 * s).sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
