package com.peldatec.app.ui.home

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState

import com.amap.api.maps.AMap
import com.amap.api.maps.model.CameraPosition
import com.peldatec.app.data.model.CoastalFeature
import com.peldatec.app.data.model.FishingMark
import com.peldatec.app.data.model.PortInfo
import com.peldatec.app.data.model.TideStation

/**
 * Keeps the map center and the picker selections in step: when the camera comes to rest, any
 * earlier selection is cleared.
 */
class MapPickerCameraListener(
    private val selectedStationState: MutableState<TideStation?>,
    private val selectedMarkState: MutableState<FishingMark?>,
    private val selectedFeatureState: MutableState<CoastalFeature?>,
    private val selectedPortState: MutableState<PortInfo?>,
    private val centerLatState: MutableDoubleState,
    private val centerLonState: MutableDoubleState
) : AMap.OnCameraChangeListener {
    override fun onCameraChangeFinish(pos: CameraPosition?) {
        // A null position leaves the stored center and all selections as they were.
        if (pos == null) return
        centerLatState.setDoubleValue(pos.target.latitude)
        centerLonState.setDoubleValue(pos.target.longitude)
        selectedStationState.value = null
        selectedMarkState.value = null
        selectedFeatureState.value = null
        selectedPortState.value = null
    }

    /**
     * Moves in progress are ignored, so state changes once per gesture.
     */
    override fun onCameraChange(pos: CameraPosition?) {}
}
