package com.peldatec.app.ui.detail.panes

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

// Small state readers and writers, the lifecycle observer used by the wind card's map view,
// and the coordinate helpers for the interactive tide chart.

private fun readWindMiniCardFlag(state: MutableState<Boolean>): Boolean {
  return state.value
}

private fun writeWindMiniCardFlag(state: MutableState<Boolean>, z: Boolean) {
  state.value = z
}

// Forwards lifecycle events to the map view held in views[0] and stops observing on dispose.
private fun observeWindMiniCardLifecycle(
  owner: androidx.lifecycle.LifecycleOwner,
  views: Array<com.amap.api.maps.MapView?>,
  scope: DisposableEffectScope
): DisposableEffectResult {
  // The array slot is read at event time, so the observer always acts on whichever map view is
  // currently stored.
  val observer = LifecycleEventObserver { _, event ->
    when (event) {
      Lifecycle.Event.ON_RESUME -> views[0]?.onResume()
      Lifecycle.Event.ON_PAUSE -> views[0]?.onPause()
      Lifecycle.Event.ON_DESTROY -> {
        views[0]?.onDestroy()
        // Cleared after destroying so later events skip the destroyed view.
        views[0] = null
      }
      else -> {}
    }
  }
  // An owner already resumed replays its events to a new observer, so ON_RESUME can reach the map
  // view immediately.
  owner.lifecycle.addObserver(observer)
  return scope.onDispose {
    owner.lifecycle.removeObserver(observer)
  }
}

private fun readTideResponse(state: androidx.compose.runtime.State<com.peldatec.app.data.model.TideResponse?>): com.peldatec.app.data.model.TideResponse? {
  return state.value
}

private fun readSunmoonResponse(state: androidx.compose.runtime.State<com.peldatec.app.data.model.SunmoonResponse?>): com.peldatec.app.data.model.SunmoonResponse? {
  return state.value
}

private fun readFishingScoreResponse(state: androidx.compose.runtime.State<com.peldatec.app.data.model.FishingScoreResponse?>): com.peldatec.app.data.model.FishingScoreResponse? {
  return state.value
}

private fun readInt(state: androidx.compose.runtime.State<Int>): Int {
  return state.value
}

private fun readFlag(state: androidx.compose.runtime.State<Boolean>): Boolean {
  return state.value
}

private fun readTideStation(state: androidx.compose.runtime.State<com.peldatec.app.data.model.TideStation?>): com.peldatec.app.data.model.TideStation? {
  return state.value
}

private fun readAltFlag(state: androidx.compose.runtime.State<Boolean>): Boolean {
  return state.value
}

private fun writeDoubleState(state: MutableState<Double?>, d: Double?) {
  state.value = d
}

// Maps an hour of the day (0..24) to an x position across the given width.
private fun interactiveTideChartXFor(f: Float, d: Double): Float {
  // For example, hour 6 across a width of 400 gives 100. Hours past 24 are not clamped.
  return (d / 24.toDouble() * f).toFloat()
}

// Maps a tide height to a y position, inverted so higher water is drawn nearer the top,
// with a padding fraction kept free at both edges.
private fun interactiveTideChartYFor(
  d: Double,
  d1: Double,
  f: Float,
  f1: Float,
  f2: Float,
  d2: Double
): Float {
  // With f=0, f1=0.1 and f2=200, a ratio of 0 gives 180 and 1 gives 20. A zero d1 yields Infinity
  // or NaN.
  return f + (f1 + (1f - ((d2 - d) / d1).toFloat()) * (1f - 2f * f1)) * f2
}
