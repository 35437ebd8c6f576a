package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Page and sun/moon colour constants and the iOS-style card modifier.
private val PageBg         = Color(0xFFFAFAFA)
/**
 * Each value is packed ARGB, so the leading FF makes these colours fully opaque and they look the
 * same over any background.
 */
private val SunriseColor   = Color(0xFFF4A800)
private val SunsetColor    = Color(0xFFD95B5B)
/**
 * Top-level private values are visible only inside this file, so changing them here affects no
 * other file.
 */
private val MoonColor      = Color(0xFFB89040)

// ── iOS card modifier ──────────────────────────────────────────────────────

fun Modifier.iOSCard(
    horizontalPad: Dp = 14.dp,
    verticalPad: Dp = 8.dp,
    s: Float = 1f,
) = this
    .padding(horizontal = horizontalPad, vertical = verticalPad)
    .shadow(3.dp * s, RoundedCornerShape(15.dp * s),
        ambientColor  = Color.Black.copy(0.03f),
        spotColor     = Color.Black.copy(0.08f))
    .clip(RoundedCornerShape(15.dp * s))
    .background(Color.White)
    .border(0.5f.dp * s, Color.Black.copy(0.05f), RoundedCornerShape(15.dp * s))
