package com.peldatec.app.ui.satellite

import androidx.compose.runtime.DisposableEffectResult

// Tiny wrapper to record dwell time via DisposableEffectScope's onDispose.
class DwellDisposableEffect(
    private val start: Long, private val vm: SatelliteHistoryViewModel, private val sid: String
) : DisposableEffectResult {
    override fun dispose() {
        val secs = ((System.currentTimeMillis() - start) / 1000).toInt()
        // Stays under 3 whole seconds go unlogged; 2999 ms truncates to 2.
        if (secs >= 3) vm.logDwell(sid, secs)
    }
}
