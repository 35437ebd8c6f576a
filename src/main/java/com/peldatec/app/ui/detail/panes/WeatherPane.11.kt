package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.components.SfIconLock
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextSecondary

// Locked fish cell: a scaled, clickable column with a lock badge and a placeholder label.
@Composable
private fun FishLockedCell(onClick: () -> Unit) {
    // Every dp and sp below is multiplied by s, so the whole cell scales together.
    val s = LocalWeatherScale.current
    Column(
        modifier = Modifier
            .width(hourColW(s))
            .clickable(onClick = onClick),
        verticalArrangement   = Arrangement.spacedBy(3.dp * s),
        horizontalAlignment   = Alignment.CenterHorizontally,
    ) {
        Box(modifier = Modifier.width(16.dp * s).height(28.dp * s)) {
            Box(modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(3.dp * s)).background(Color(0xFFF0F5FB)))
            // Box children draw in order, so this 20dp bar covers the lower track and leaves its
            // top 8dp in the lighter color. The lock must follow to stay on top.
            Box(modifier = Modifier.width(16.dp * s).height(20.dp * s).align(Alignment.BottomCenter).clip(RoundedCornerShape(3.dp * s)).background(Color(0xFFC8D4E2)))
            // The negative offset lifts the 10dp icon 4dp off the bottom, so at s = 1 it spans 4
            // to 14dp up, inside the bar.
            SfIconLock(
                Color.White.copy(alpha = 0.90f), Modifier.size(10.dp * s).align(Alignment.BottomCenter).offset(y = -(4.dp * s)), 10.dp * s,
            )
        }
        Text("--", fontSize = 11.sp * s, color = TideTextSecondary.copy(alpha = 0.35f))
    }
}
