package com.peldatec.app.ui.home

import androidx.compose.animation.core.exponentialDecay
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.DraggableAnchors
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.anchoredDraggable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideRed
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

private enum class SwipeAnchor { Closed, Revealed }

// Swipe-to-reveal favorite card: dragging the station content left uncovers a delete action behind it.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun FavoriteCard(
    station: TideStation,
    distanceKm: Int,
    onClick: () -> Unit,
    onDelete: () -> Unit,
    cardModifier: Modifier = Modifier,
    modifier: Modifier = Modifier,
) {
    val s = LocalWeatherScale.current
    val density = LocalDensity.current
    val revealWidthPx = with(density) { (76f * s).dp.toPx() }
    val scope = rememberCoroutineScope()

    // Keyed on the pixel width, so a change in scale or density rebuilds the state and the card
    // snaps back to Closed.
    val anchoredState = remember(revealWidthPx) {
        AnchoredDraggableState(
            initialValue = SwipeAnchor.Closed,
            anchors = DraggableAnchors {
                SwipeAnchor.Closed at 0f
                // Negative because the content slides left. The offset stays between
                // -revealWidthPx and 0. For example, with s = 1 at density 2.0, 76 dp is 152 px,
                // so Revealed sits at -152.
                SwipeAnchor.Revealed at -revealWidthPx
            },
            positionalThreshold = { total -> total * 0.5f },
            velocityThreshold = { with(density) { (420f * s).dp.toPx() } },
            animationSpec = spring(),
            decayAnimationSpec = exponentialDecay(),
        )
    }

    // While the delete action is revealed, a tap closes the card instead of opening the station.
    val contentClick = remember<() -> Unit>(anchoredState, scope, onClick) {
        {
            // currentValue is the settled anchor, so a tap during a drag is judged by where the
            // card last rested.
            if (anchoredState.currentValue == SwipeAnchor.Revealed) {
                scope.launch { anchoredState.animateTo(SwipeAnchor.Closed) }
            } else {
                onClick()
            }
        }
    }
    // The lambda form reads the offset during placement, so a drag moves the card without
    // recomposing on every frame.
    val contentOffset: (Density) -> IntOffset = remember(anchoredState) {
        { _ -> IntOffset(anchoredState.requireOffset().roundToInt(), 0) }
    }
    // Ids with this prefix get a fixed label in place of the station region.
    val isPin = station.id.startsWith("mark_")
    val subtitleDist = (if (isPin) "自定义钓点" else station.region) + " · $distanceKm 公里"

    // The intrinsic minimum height lets the delete panel's fillMaxHeight match the card's own
    // height.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min),
        contentAlignment = Alignment.TopStart,
    ) {
        // This is declared before the content so it is drawn underneath. Its width equals the
        // reveal distance, so at Revealed it is uncovered exactly.
        Box(
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .width((76f * s).dp)
                .fillMaxHeight()
                .clip(RoundedCornerShape((16f * s).dp))
                .background(TideRed)
                .clickable(onClick = onDelete),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Filled.Delete,
                contentDescription = null,
                modifier = Modifier.size((26f * s).dp),
                tint = Color.White,
            )
        }

        // This is declared last so it covers the delete panel until it is dragged aside.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .offset(contentOffset)
                .anchoredDraggable(anchoredState, Orientation.Horizontal),
            contentAlignment = Alignment.TopStart,
        ) {
            StationCard(
                iconBg = Color(0xFFFF9500).copy(alpha = 0.1f),
                icon = {
                    Icon(
                        imageVector = Icons.Filled.Star,
                        contentDescription = null,
                        modifier = Modifier.size((18f * s).dp),
                        tint = Color(0xFFFF9500),
                    )
                },
                title = station.name,
                subtitle = subtitleDist,
                showChevron = false,
                swipeable = true,
                modifier = cardModifier,
                onClick = contentClick,
            )
        }
    }
}
