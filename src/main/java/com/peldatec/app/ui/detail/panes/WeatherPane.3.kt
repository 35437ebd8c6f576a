package com.peldatec.app.ui.detail.panes

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.peldatec.app.ui.theme.LocalWeatherScale

/**
 * Dropdown menu for the weather pane.
 *
 * Shown in a [Popup] placed below the anchor and aligned to its right edge.
 */
@Composable
private fun WeatherMenuDropdown(
    expanded: Boolean,
    anchor: LayoutCoordinates?,
    stationName: String,
    latitude: Double,
    longitude: Double,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onDismiss: () -> Unit,
) {
    val density = LocalDensity.current
    val weatherScale = LocalWeatherScale.current
    val context: Context = LocalContext.current

    // Keep popup composed during exit animation
    var showPopup by remember { mutableStateOf(false) }
    // This is kept apart from showPopup so AnimatedVisibility can see false while the Popup stays
    // composed.
    var animVisible by remember { mutableStateOf(false) }
    // The 120 ms delay outlasts the 90 ms exit animation, so the popup is removed only after it
    // finishes. If expanded turns true again during the delay, the effect restarts and cancels the
    // pending removal.
    LaunchedEffect(expanded) {
        if (expanded) { showPopup = true; animVisible = true }
        else if (showPopup) { animVisible = false; kotlinx.coroutines.delay(120); showPopup = false }
    }
    // When the anchor is null, nothing is shown even if expanded.
    if (showPopup && anchor != null) {
        val positionProvider = remember(anchor, density) {
            object : PopupPositionProvider {
                override fun calculatePosition(
                    anchorBounds: IntRect,
                    windowSize: IntSize,
                    layoutDirection: LayoutDirection,
                    popupContentSize: IntSize,
                ): IntOffset {
                    // Bounds are read from the anchor at layout time rather than from
                    // anchorBounds, so the menu tracks the anchor's current window position.
                    val anchorRect = anchor.boundsInWindow()
                    // The popup's right edge lines up with the anchor's right edge. For example,
                    // right 300 px and width 180 px give x = 120. A wider popup is clamped to x =
                    // 0.
                    val x = (anchorRect.right.toInt() - popupContentSize.width).coerceAtLeast(0)
                    // A 6 dp gap below the anchor is 12 px at density 2.
                    val y = anchorRect.bottom.toInt() + with(density) { 6.dp.roundToPx() }
                    return IntOffset(x, y)
                }
            }
        }
        Popup(
            popupPositionProvider = positionProvider,
            onDismissRequest = onDismiss,
            properties = PopupProperties(focusable = true, dismissOnClickOutside = true),
        ) {
            // TransformOrigin(1f, 0f) scales from the top-right corner, where the popup meets the
            // anchor.
            AnimatedVisibility(
                visible = animVisible,
                enter = scaleIn(
                    animationSpec = spring(dampingRatio = 0.7f, stiffness = 420f),
                    initialScale = 0.80f,
                    transformOrigin = TransformOrigin(1f, 0f),
                ) + fadeIn(animationSpec = tween(80), initialAlpha = 0f),
                exit = scaleOut(
                    animationSpec = tween(90),
                    targetScale = 0.85f,
                    transformOrigin = TransformOrigin(1f, 0f),
                ) + fadeOut(animationSpec = tween(90), targetAlpha = 0f),
            ) {
                WeatherMenuDropdownContent(
                    weatherScale, onDismiss, context,
                    stationName, latitude, longitude, isFavorite, onToggleFavorite,
                )
            }
        }
    }
}
