package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextSecondary

@Composable
private fun SunMoonCell(
    icon: @Composable () -> Unit,
    primary: String,
    secondary: String,
    modifier: Modifier,
) {
    // Every dp and sp below is multiplied by this scale so the cell resizes uniformly; at 1.5, the
    // text becomes 24sp and 18sp.
    val s = LocalWeatherScale.current
    Row(
        modifier = modifier.padding(horizontal = 18.dp * s, vertical = 14.dp * s),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed square keeps the text column at the same offset whatever size the icon draws.
        Box(Modifier.size(38.dp * s), contentAlignment = Alignment.Center) { icon() }
        Spacer(Modifier.width(13.dp * s))
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(3.dp * s),
        ) {
            Text(primary, fontSize = (16f * s).sp, fontWeight = FontWeight.Bold)
            Text(secondary, fontSize = (12f * s).sp, color = TideTextSecondary, fontWeight = FontWeight.Medium)
        }
        // Takes the leftover row width so the icon and text stay packed at the start even when the
        // caller's modifier stretches the cell.
        Spacer(Modifier.weight(1f))
    }
}
