/*
 * Cleanup for a Compose disposable effect: stops lifecycle observation, destroys the held map view
 * and clears both single-slot holders.
 */
package com.peldatec.app.ui.detail.panes

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.amap.api.maps.AMap
import com.amap.api.maps.TextureMapView

class MapViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val mapHolder: Array<TextureMapView?>,
    private val aMapRef: Array<AMap?>
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        mapHolder[0]?.onDestroy()
        // Nulled slots let holders of these arrays see that the view and map are gone.
        mapHolder[0] = null
        aMapRef[0] = null
    }
}
