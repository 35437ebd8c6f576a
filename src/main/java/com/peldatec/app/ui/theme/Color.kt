/*
 * Fixed ARGB colour constants (0xAARRGGBB), several of which the light color scheme in Theme.kt
 * maps onto Material roles.
 */
package com.peldatec.app.ui.theme

import androidx.compose.ui.graphics.Color

val TideBlue = Color(0xFF5F98CD)
val TideBlueDark = Color(0xFF3D7AB5)
val TideBlueLight = Color(0xFFE8F2FB)

val TideBackground = Color(0xFFFAFAFA)
val TideSurface = Color(0xFFFFFFFF)

val TideTextPrimary = Color(0xFF1C1C1E)
val TideTextSecondary = Color(0xFF8E8E93)

/**
 * Alpha byte 0x1A is 26 of 255, about 10% opacity, so separators stay faint over any background.
 */
val TideSeparator = Color(0x1A3C3C43)

val TideGreen = Color(0xFF34C759)
val TideOrange = Color(0xFFFF9500)
val TideRed = Color(0xFFFF3B30)
