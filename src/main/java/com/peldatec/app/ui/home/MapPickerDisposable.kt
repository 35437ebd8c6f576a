package com.peldatec.app.ui.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.amap.api.maps.TextureMapView

/**
 * 离开地图选点时移除生命周期观察者，并销毁持有的 mapView。
 */
class MapPickerDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapViewHolder: Array<TextureMapView?>,
) : DisposableEffectResult {
    /**
     * Clearing slot 0 after onDestroy makes a repeated dispose skip the destroy call and releases
     * the view reference.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapViewHolder[0]?.onDestroy()
        mapViewHolder[0] = null
    }
}
