package com.peldatec.app.ui.detail

import android.app.Application
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import com.peldatec.app.AmapInit
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.ui.detail.panes.CalendarPane
import com.peldatec.app.ui.detail.panes.TidePane
import com.peldatec.app.ui.detail.panes.TrendPane
import com.peldatec.app.ui.detail.panes.WeatherPane

/**
 * Station detail: loads the station, shows one pane per DetailTab above the GlassTabBar. The 潮流
 * tab opens the satellite history under the key the station's tiles are stored with, "gs_" +
 * station id; the wind card opens the map of the station's wind point.
 */
@Composable
fun DetailScreen(
    station: TideStation,
    onBack: () -> Unit,
    onVip: () -> Unit,
    onSatellite: (String) -> Unit,
    vm: DetailViewModel = hiltViewModel(),
) {
    val app = LocalContext.current.applicationContext as Application
    // The AMap privacy calls must run before the wind card creates its MapView.
    remember(vm) { AmapInit.ensureInitialized(app, vm.getPrivacyConsented()) }
    LaunchedEffect(station.id) { vm.load(station) }

    var tab by remember { mutableStateOf(DetailTab.TIDE) }
    var weatherProgress by remember { mutableFloatStateOf(0f) }
    val openSatellite = { onSatellite("gs_${station.id}") }
    var windPoint by remember { mutableStateOf(false) }
    if (windPoint) {
        WindPointScreen(station, vm) { windPoint = false }
        return
    }

    Column(Modifier.fillMaxSize()) {
        // The weather pane draws under the status bar itself (hero and nav bar); the others start
        // below it.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .then(if (tab == DetailTab.WEATHER) Modifier else Modifier.statusBarsPadding())
        ) {
            when (tab) {
                DetailTab.TIDE, DetailTab.WIND ->
                    TidePane(vm, targetStationId = station.id, onVipClick = onVip, onWindClick = { windPoint = true })
                DetailTab.WEATHER -> {
                    LaunchedEffect(Unit) { vm.loadWeatherIfNeeded() }
                    WeatherPane(
                        vm, station, onBack, onVip,
                        initialProgress = weatherProgress,
                        onScrollProgress = { weatherProgress = it },
                        compact = false,
                    )
                }
                DetailTab.TREND -> {
                    LaunchedEffect(Unit) { vm.loadTrendIfNeeded() }
                    TrendPane(vm, onVip)
                }
                DetailTab.CALENDAR -> CalendarPane(vm)
            }
        }
        // 潮流 is the satellite history screen, which shows this bar with 潮流 selected.
        GlassTabBar(tab) { if (it == DetailTab.WIND) openSatellite() else tab = it }
    }
}
