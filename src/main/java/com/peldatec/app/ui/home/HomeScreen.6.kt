package com.peldatec.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.ui.theme.TideTextSecondary

// This part of HomeScreen.kt holds the StationCard composable: a tappable row card
// with a colored icon tile, a title, a subtitle, and either an expanded strip or a chevron.
@Composable
private fun StationCard(
    containerColor: Color,
    heroIcon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    trailingChevron: Boolean,
    modifier: Modifier = Modifier,
    expanded: Boolean = false,
    expandedModifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Every size and font is multiplied by this scale, so at 1.2 the 36 dp tile becomes 43.2 dp.
    val scale = LocalWeatherScale.current
    val shape = RoundedCornerShape(16.dp * scale)
    // Modifier order matters: clickable comes before padding, so the whole card including its
    // padding is the tap target, and shadow, background and border share one shape.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .shadow(1.dp * scale, shape, ambientColor = Color.Transparent, spotColor = Color.Black.copy(alpha = 0.04f))
            .background(Color.White, shape)
            .border(1.dp * scale, Color.Black.copy(alpha = 0.05f), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp * scale, vertical = 13.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp * scale)
    ) {
        Box(
            modifier = Modifier
                .size(36.dp * scale)
                .clip(RoundedCornerShape(10.dp * scale))
                .background(containerColor),
            contentAlignment = Alignment.Center
        ) {
            heroIcon()
        }
        // Weight 1f gives the text all leftover width, keeping the tile and trailing item at their
        // fixed sizes.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp * scale)) {
            // Titles longer than 12 characters are cut to 12 and followed by an ellipsis.
            val displayTitle = if (title.length > 12) title.take(12) + "\u2026" else title
            // For example, "Harbour Entrance" (16 characters) shows as "Harbour Entr…", 13
            // characters; maxLines and Ellipsis still clip it if that is too wide for the column.
            Text(displayTitle, color = TideTextPrimary, fontSize = (17f * scale).sp, fontWeight = FontWeight.Medium,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = TideTextSecondary, fontSize = (13f * scale).sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        // expanded wins over trailingChevron; when both are false, nothing trails the text.
        if (expanded) {
            // Three thin grey bars stacked vertically.
            Column(modifier = expandedModifier, verticalArrangement = Arrangement.spacedBy(3.dp * scale)) {
                repeat(3) {
                    // Each bar is 16 by 1.5 dp before scaling.
                    Box(Modifier.size(16.dp * scale, 1.5f.dp * scale).background(Color(0xFFCCCCCC)))
                }
            }
        } else if (trailingChevron) {
            Text("\u203a", color = TideTextSecondary, fontSize = (18f * scale).sp)
        }
    }
}
