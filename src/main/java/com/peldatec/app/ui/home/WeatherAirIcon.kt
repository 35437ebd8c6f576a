package com.peldatec.app.ui.home

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class WeatherAirIcon(private val s: Float) {
    @Composable
    operator fun invoke() {
        // No content description, so screen readers skip this decorative icon; size scales with s.
        Icon(
            Icons.Filled.Air,
            contentDescription = null,
            modifier = Modifier.size(18.dp * s),
            tint = sfSkyBlue
        )
    }
}
