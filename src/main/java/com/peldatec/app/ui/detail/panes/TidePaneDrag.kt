package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.abs

private suspend fun AwaitPointerEventScope.awaitTideDrag(
    onDragUpdate: (Double) -> Unit
) {
    // requireUnconsumed = false lets the drag start even when another handler has already consumed
    // the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    var direction: Boolean? = null

    val startX = down.position.x
    val startY = down.position.y

    while (true) {
        val event = awaitPointerEvent()
        // The loop ends on release, or when an event carries no pointer changes.
        val pointer = event.changes.firstOrNull() ?: break
        if (!pointer.pressed) break

        val dx = abs(pointer.position.x - startX)
        val dy = abs(pointer.position.y - startY)

        // Lock the gesture direction once the pointer has moved past the 8px slop
        if (direction == null && (dx > 8f || dy > 8f)) {
            // true means horizontal; a tie (dx == dy) locks to vertical, and the lock never
            // changes until release.
            direction = dx > dy
        }

        if (direction == true) {
            // Only horizontal drags are consumed, so vertical moves stay available to other
            // handlers.
            pointer.consume()
            // Example: x = 150 on a 300px card gives 12.0 hours; positions past either edge clamp
            // to 0 or 24.
            val cardWidth = size.width.toFloat()
            // Map the horizontal position onto the 0..24 hour range
            onDragUpdate((pointer.position.x / cardWidth * 24.0).coerceIn(0.0, 24.0))
        }
    }
}
