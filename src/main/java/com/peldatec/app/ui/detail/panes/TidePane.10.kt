package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.ui.theme.TideTextSecondary

// A metric column that stacks a bold value with its small unit above a caption,
// all sized by the weather scale.
@Composable
private fun MetricCol(label: String, value: String, unit: String, modifier: Modifier) {
    // Every size below, letter spacing included, is multiplied by this scale so proportions hold;
    // at 1.5 the value is 30sp and the unit 19.5sp.
    val s = LocalWeatherScale.current
    Column(
        modifier = modifier.padding(vertical = 18.dp * s),
        verticalArrangement = Arrangement.spacedBy(4.dp * s),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Bottom alignment sets the small unit against the foot of the larger value instead of its
        // top.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(1.dp * s)) {
            Text(value, color = TideTextPrimary, fontSize = 20.sp * s, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp * s)
            // This padding lifts the unit slightly off the row's bottom edge.
            Text(unit, color = TideTextSecondary, fontSize = 13.sp * s, modifier = Modifier.padding(bottom = 1.dp * s))
        }
        Text(label, color = TideTextSecondary, fontSize = 12.sp * s)
    }
}
