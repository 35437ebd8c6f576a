/*
 * Publishes the map's camera centre to a Compose state as a latitude–longitude pair, but only
 * after each camera move finishes.
 */
package com.peldatec.app.ui.detail.panes

import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import com.amap.api.maps.model.CameraPosition

internal class MapCenterCameraListener(
    private val mapCenterState: MutableState<Pair<Double, Double>>
) : AMap.OnCameraChangeListener {
    override fun onCameraChange(pos: CameraPosition?) { /* 拖動中不做任何事 */ }
    override fun onCameraChangeFinish(pos: CameraPosition?) {
        // A null position or target keeps the previous centre.
        pos?.target?.let { target ->
            mapCenterState.value = Pair(target.latitude, target.longitude)
        }
    }
}
