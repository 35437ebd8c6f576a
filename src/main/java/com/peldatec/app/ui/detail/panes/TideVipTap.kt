package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Only onTap is set, so taps fire without waiting to rule out a double tap.
 */
private suspend fun PointerInputScope.detectVipTap(onVipClick: () -> Unit) {
    detectTapGestures(onTap = { onVipClick() })
}
