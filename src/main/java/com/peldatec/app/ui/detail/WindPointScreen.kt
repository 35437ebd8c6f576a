/*
 * Keeps the TextureMapView and its AMap in remembered one-slot arrays that the view factory fills
 * and the lifecycle observer and MapViewDisposable read. The centre lives in mapCenterState: it is
 * seeded once from vm.getWindCoord or the station's own position, updated by
 * MapCenterCameraListener as the map moves, and read only when 确定 is tapped.
 */
package com.peldatec.app.ui.detail

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.LatLng
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.ui.detail.panes.MapCenterCameraListener
import com.peldatec.app.ui.detail.panes.MapViewDisposable
import com.peldatec.app.ui.home.MapBlue
import com.peldatec.app.ui.home.MapPinIcon
import com.peldatec.app.ui.home.mapViewLifecycleObserver
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextPrimary

/**
 * 标点: the station's wind point (the saved one, else the station) on a satellite map, with the pin
 * on the map centre. 确定 saves the centre as the station's wind point and reloads the weather there;
 * 取消 or back closes the map without saving. Every dp and sp is multiplied by s.
 */
@Composable
fun WindPointScreen(station: TideStation, vm: DetailViewModel, onClose: () -> Unit) {
    val s = LocalWeatherScale.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Unlike state, array slots can be written from the factory without causing recomposition, and
    // remember keeps them across recompositions.
    val mapHolder = remember { arrayOfNulls<TextureMapView>(1) }
    val aMapRef = remember { arrayOfNulls<AMap>(1) }
    val mapCenterState = remember {
        // Computed only on first composition; when no point is saved for this station id, the
        // station's latitude and longitude are used.
        mutableStateOf(vm.getWindCoord(station.id) ?: Pair(station.latitude, station.longitude))
    }
    // Registered after the app-level handler, it takes back first while this screen is shown, so
    // back closes the map instead of walking the app's back stack.
    BackHandler(onBack = onClose)

    // The map view follows the screen's resume and pause; closing the map removes the observer and
    // destroys the view.
    DisposableEffect(lifecycleOwner) {
        // The observer looks up mapHolder at each event, so it can be made before the view exists.
        val observer = mapViewLifecycleObserver(mapHolder)
        lifecycleOwner.lifecycle.addObserver(observer)
        MapViewDisposable(lifecycleOwner, observer, mapHolder, aMapRef)
    }

    Box(Modifier.fillMaxSize()) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                TextureMapView(ctx).also { mv ->
                    mv.onCreate(null)
                    mapHolder[0] = mv
                    aMapRef[0] = mv.map
                    // The view may be built after the screen has already resumed and ON_RESUME has
                    // passed, so it is resumed here; otherwise it would stay paused until the next
                    // resume.
                    if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mv.onResume()
                    mv.map.mapType = AMap.MAP_TYPE_SATELLITE
                    // The listener keeps the centre as the user moves the map.
                    mv.map.setOnCameraChangeListener(MapCenterCameraListener(mapCenterState))
                    val (lat, lon) = mapCenterState.value
                    // Zoom 16 is closer than the map picker's 12 and 13.
                    mv.map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lon), 16f))
                }
            }
        )

        // The pin's tip stands on the map centre.
        Box(Modifier.align(Alignment.Center).padding(bottom = 32.dp * s)) {
            // At s = 1 the 32dp padding below the 32dp pin makes the box 64dp tall, so centring it
            // puts the pin's lower edge on the map centre.
            MapPinIcon(MapBlue, 32.dp)
        }

        // The white background is applied before statusBarsPadding, so it also covers the status
        // bar.
        Text(
            "标点风向",
            modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth().background(Color.White)
                .statusBarsPadding().padding(vertical = 12.dp * s),
            color = TideTextPrimary,
            fontSize = (17f * s).sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )

        Row(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(14.dp * s),
            horizontalArrangement = Arrangement.spacedBy(10.dp * s)
        ) {
            // Same as back: nothing is saved.
            Button(
                onClick = onClose,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp * s),
                colors = ButtonDefaults.buttonColors(containerColor = Color.White)
            ) {
                Text("取消", color = MapBlue, fontSize = (15f * s).sp)
            }
            // The centre is read at tap time and saved under the station id, so the next open
            // starts there; the weather reloads at that point before the screen closes.
            Button(
                onClick = {
                    val (lat, lon) = mapCenterState.value
                    vm.saveWindCoord(station.id, lat, lon)
                    vm.refreshWeatherAt(lat, lon)
                    onClose()
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp * s),
                colors = ButtonDefaults.buttonColors(containerColor = MapBlue)
            ) {
                Text("确定", color = Color.White, fontSize = (15f * s).sp)
            }
        }
    }
}
