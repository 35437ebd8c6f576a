/*
 * Builds the app's Material 3 theme from the Inter font files and the Tide colours. The font
 * family, color scheme and typography are top-level values created once. TideTheme hands the
 * scheme and typography to MaterialTheme, so composables inside it read them through
 * MaterialTheme.colorScheme and MaterialTheme.typography.
 */
package com.peldatec.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.peldatec.app.R

/**
 * Each weight maps to its own font resource, so a style asking for Medium or SemiBold loads that
 * file rather than one derived from regular.
 */
val InterFamily = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold)
)

/**
 * Roles not set here keep the lightColorScheme defaults; onPrimary is plain white so text stays
 * legible on TideBlue.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = TideBlue,
    onPrimary = Color.White,
    primaryContainer = TideBlueLight,
    secondary = TideTextSecondary,
    background = TideBackground,
    onBackground = TideTextPrimary,
    surface = TideSurface,
    onSurface = TideTextPrimary,
    outline = TideSeparator
)

/**
 * Only these seven styles use Inter; Material styles left out, such as displayLarge or labelLarge,
 * keep the default typography.
 */
val TideTypography = Typography(
    headlineLarge = TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight.Bold,
        fontSize = 34.sp
    ),
    titleLarge = TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp
    ),
    titleMedium = TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight.Medium,
        fontSize = 15.sp
    ),
    bodyLarge = TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 17.sp
    ),
    bodyMedium = TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 15.sp
    ),
    bodySmall = TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 13.sp
    ),
    labelSmall = TextStyle(
        fontFamily = InterFamily,
        fontWeight = FontWeight.Normal,
        fontSize = 11.sp
    )
)

@Composable
fun TideTheme(content: @Composable () -> Unit) {
    // The light scheme is passed unconditionally, so the system dark mode setting does not change
    // these colours.
    MaterialTheme(
        colorScheme = LightColorScheme,
        typography = TideTypography,
        content = content
    )
}
