package com.peldatec.app.ui.home

import androidx.compose.foundation.gestures.AnchoredDraggableState
import androidx.compose.foundation.gestures.animateTo

/**
 * Suspends until the card settles at the Closed anchor, so call it from a coroutine.
 */
suspend fun animateFavoriteCardClosed(state: AnchoredDraggableState<SwipeAnchor>) {
    state.animateTo(SwipeAnchor.Closed)
}
