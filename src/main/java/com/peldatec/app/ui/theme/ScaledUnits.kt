package com.peldatec.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.hilt.navigation.compose.hiltViewModel
import com.peldatec.app.ui.profile.AppSettingsViewModel

private const val REFERENCE_WIDTH_DP = 393f

/**
 * Reads 1 outside a WeatherScaleProvider.
 */
val LocalWeatherScale = compositionLocalOf { 1f }

// Scales UI relative to a 393dp-wide reference screen, clamped to a sensible range
@Composable
fun WeatherScaleProvider(content: @Composable () -> Unit) {
    // The large-font setting adds a tenth. The activity's AppSettingsViewModel is the settings
    // screen's too, so the scale follows its switch at once.
    val largeFont by hiltViewModel<AppSettingsViewModel>().largeFont.collectAsState()
    // A 320dp screen gives 0.81, raised to 0.88; 600dp gives 1.53, capped at 1.25.
    val scale = (LocalConfiguration.current.screenWidthDp / REFERENCE_WIDTH_DP * if (largeFont) 1.1f else 1f)
        .coerceIn(0.88f, 1.25f)
    CompositionLocalProvider(LocalWeatherScale provides scale) {
        content()
    }
}
