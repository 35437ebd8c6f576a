package com.peldatec.app.ui.detail.panes

import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.foundation.BorderStroke
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.data.model.TideWeatherInfo
import com.peldatec.app.data.model.windDirToDeg
import com.peldatec.app.ui.components.WindHeatmapLayer
import com.peldatec.app.ui.components.WindParticleLayer
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextSecondary

import kotlinx.coroutines.delay

/**
 * 风况迷你卡片：高德地图标注点实景 + 阵风热力层 + 粒子矢量风场，
 * 右上角显示风速，整张卡片可点击。
 */
@Composable
private fun WindMiniCard(
    weatherInfo: TideWeatherInfo?,
    station: TideStation?,
    onClick: () -> Unit = {}
) {
    val s = LocalWeatherScale.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // A remembered one-slot holder, so the lifecycle observer and the view factory share the same
    // MapView reference without causing recomposition.
    val mapViewHolder = remember { Array<MapView?>(1) { null } }

    // When weatherInfo is null, the angle, scale and speed all fall back to 0. The speed label
    // then reads "--".
    val angleDeg = weatherInfo?.let { windDirToDeg(it.windDir) } ?: 0f
    val windScale = weatherInfo?.windScale ?: 0f
    val windSpeedKmh = weatherInfo?.windSpeed?.toFloat() ?: 0f

    // 地图挂载推迟 400ms 再进行。
    var mapMounted by remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once per entry into composition. If the card leaves and comes
    // back, mapMounted starts false again and the delay repeats.
    LaunchedEffect(Unit) {
        delay(400L)
        mapMounted = true
    }

    // 让 MapView 跟随真实生命周期 resume/pause，退出组合时移除观察者并销毁 MapView。
    DisposableEffect(lifecycleOwner) {
        // Events that arrive before the factory has filled the holder are ignored. That is why the
        // factory resumes the view itself when the lifecycle is already RESUMED.
        val observer = LifecycleEventObserver { _, event ->
            val mv = mapViewHolder[0] ?: return@LifecycleEventObserver
            when (event) {
                Lifecycle.Event.ON_RESUME -> mv.onResume()
                Lifecycle.Event.ON_PAUSE -> mv.onPause()
                else -> {}
            }
        }
        // Keyed on lifecycleOwner, so a new owner disposes this effect and registers a fresh
        // observer.
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed before the view is destroyed, so no later resume or pause
        // reaches a destroyed MapView. Clearing the slot lets the observer skip events from then
        // on.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            mapViewHolder[0]?.onDestroy()
            mapViewHolder[0] = null
        }
    }

    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            "标点风向",
            color = TideTextSecondary,
            fontSize = (11 * s).sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (0.9f * s).sp,
            modifier = Modifier.padding(horizontal = 16.dp * s, vertical = 8.dp * s)
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp * s, end = 14.dp * s, bottom = 8.dp * s)
                .height(133.dp * s)
                .shadow(3.dp * s, RoundedCornerShape(15.dp * s), ambientColor = Color.Black.copy(alpha = 0.03f), spotColor = Color.Black.copy(alpha = 0.08f))
                .clip(RoundedCornerShape(15.dp * s))
                .border(BorderStroke(0.5f.dp * s, Color.Black.copy(alpha = 0.05f)), RoundedCornerShape(15.dp * s))
        ) {
            // Nothing inside the card is drawn until a station is present and the 400 ms delay has
            // passed. This includes the heatmap, the particles and the speed label.
            if (station != null && mapMounted) {
                // 底层：高德地图 + 标注点
                AndroidView(
                    factory = { ctx ->
                        val mv = MapView(ctx)
                        mv.onCreate(Bundle())
                        mapViewHolder[0] = mv
                        if (lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) mv.onResume()
                        val aMap = mv.map
                        aMap.mapType = AMap.MAP_TYPE_SATELLITE // 卫星影像底图
                        aMap.uiSettings.isZoomControlsEnabled = false
                        aMap.uiSettings.isMyLocationButtonEnabled = false
                        aMap.uiSettings.isScrollGesturesEnabled = false
                        aMap.uiSettings.isZoomGesturesEnabled = false
                        aMap.uiSettings.isRotateGesturesEnabled = false
                        aMap.uiSettings.isTiltGesturesEnabled = false
                        mv
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = { mv ->
                        val aMap = mv.map
                        aMap.clear()
                        aMap.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                LatLng(station.latitude, station.longitude), 16f
                            )
                        )
                        aMap.addMarker(
                            MarkerOptions()
                                .position(LatLng(station.latitude, station.longitude))
                                .icon(BitmapDescriptorFactory.defaultMarker(
                                    BitmapDescriptorFactory.HUE_BLUE))
                        )
                    }
                )

                // ─── 阵风热力层 ───
                WindHeatmapLayer(windSpeedKmh)

                // ─── 矢量动力风场：20 颗粒子，按风向与风力流动 ───
                WindParticleLayer(
                    angleDeg = angleDeg,
                    windScale = windScale,
                    particleCount = 20
                )

                // ─── 右上角风速标签（km/h 换算为 m/s），半透明黑底托盘 ───
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp * s)
                        .clip(RoundedCornerShape(8.dp * s))
                        .background(Color.Black.copy(alpha = 0.28f))
                        .border(BorderStroke(0.5f.dp * s, Color.White.copy(alpha = 0.18f)), RoundedCornerShape(8.dp * s))
                        .padding(horizontal = 8.dp * s, vertical = 4.dp * s)
                ) {
                    // Converts km/h to m/s. For example, 18 km/h / 3.6 = 5.0 gives "5m/s".
                    val speedMs = windSpeedKmh / 3.6
                    // toInt truncates, so 10 km/h (2.77) shows "2m/s", and 2 km/h (0.55) shows
                    // "0m/s". Zero or negative speeds show "--".
                    val speedText = if (speedMs > 0) "${speedMs.toInt()}m/s" else "--"
                    Text(
                        speedText,
                        color = Color.White,
                        fontSize = (15 * s).sp,
                        fontWeight = FontWeight.Bold
                    )
                }

                // 接管点击事件
                val interactionSource = remember { MutableInteractionSource() }
                // This box is declared last, so it sits on top and takes taps anywhere on the
                // card. Indication is null, so no ripple is shown. Map gestures are already turned
                // off in the factory.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = { onClick() }
                        )
                )
            }
        }
    }
}
