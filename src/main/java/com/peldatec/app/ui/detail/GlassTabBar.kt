/*
 * Lays the DetailTab labels in a row of equal-width cells on a translucent white strip and passes
 * each tap to onSelect, leaving the caller to decide what a tab does. Every dp and sp is
 * multiplied by the LocalWeatherScale factor.
 */
package com.peldatec.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideBlue
import com.peldatec.app.ui.theme.TideTextSecondary

/** The bottom bar of the station screens: one label per DetailTab, the selected one highlighted. */
@Composable
fun GlassTabBar(selected: DetailTab, onSelect: (DetailTab) -> Unit) {
    val s = LocalWeatherScale.current
    // The background comes before navigationBarsPadding, so the white also fills the navigation
    // bar area.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.92f))
            .navigationBarsPadding()
            .padding(horizontal = 12.dp * s, vertical = 8.dp * s)
    ) {
        // Cells follow DetailTab's declaration order.
        DetailTab.entries.forEach { tab ->
            val isSelected = tab == selected
            // Clipping before background and clickable keeps the highlight and the ripple inside
            // the rounded cell, and padding after clickable makes the whole cell tappable; at s =
            // 1.5 the corners are 24dp and the vertical padding 12dp.
            Box(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(16.dp * s))
                    .background(if (isSelected) TideBlue.copy(alpha = 0.14f) else Color.Transparent)
                    .clickable { onSelect(tab) }
                    .padding(vertical = 8.dp * s),
                contentAlignment = Alignment.Center
            ) {
                // At s = 1.5 the label is 19.5sp.
                Text(
                    tab.label,
                    fontSize = 13.sp * s,
                    fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                    color = if (isSelected) TideBlue else TideTextSecondary
                )
            }
        }
    }
}
