package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.ui.detail.DetailViewModel
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideBackground
import com.peldatec.app.ui.theme.TideBlue

/**
 * Scrollable weather detail for one station. The nav bar collapses as the content scrolls, and the
 * scroll progress is reported back through onScrollProgress.
 */
@Composable
fun WeatherPane(
    vm: DetailViewModel,
    station: TideStation,
    onBack: () -> Unit,
    onVipClick: () -> Unit,
    initialProgress: Float,
    onScrollProgress: (Float) -> Unit,
    compact: Boolean,
    modifier: Modifier = Modifier
) {
    val scale = LocalWeatherScale.current
    val now by vm.weatherNow.collectAsState()
    val hourly by vm.weatherHourly.collectAsState()
    val daily by vm.weatherDaily.collectAsState()
    val fishing by vm.fishingScore.collectAsState()
    val waterTemp by vm.waterTemp.collectAsState()
    val isVip by vm.isVip.collectAsState()
    val isLoading by vm.isLoading.collectAsState()
    val isFavorite by vm.isFavoriteFlow.collectAsState()

    val verticalScroll = rememberScrollState()
    // 状态栏高度
    val statusTop: Dp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val density = LocalDensity.current

    // Scroll distance in pixels that fully collapses the nav bar. For example, with scale 1 and
    // density 3 it is 600 px, so 300 px of scroll gives progress 0.5.
    val collapseThreshold = with(density) { (200.dp * scale).toPx() }
    val raw = verticalScroll.value.toFloat() / collapseThreshold
    // Clamped so scrolling past the threshold stays at 1.
    val currentProgress = raw.coerceIn(0f, 1f)

    // Keyed on the value, so the callback runs only when progress changes, not on every
    // recomposition.
    LaunchedEffect(currentProgress) { onScrollProgress(currentProgress) }

    // 等比动画
    val animatedProgress = androidx.compose.animation.core.animateFloatAsState(currentProgress).value

    Box(
        modifier = modifier.background(TideBackground),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(verticalScroll)
        ) {
            // Spinner only when nothing is shown yet. A reload with existing data keeps the old
            // content visible.
            if (isLoading && now == null) {
                Box(Modifier.fillMaxWidth().height(220.dp * scale), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = TideBlue)
                }
            } else {
                now?.let {
                    WeatherHero(
                        response = it,
                        hourly = hourly,
                        daily = daily,
                        topPadding = statusTop,
                        compact = compact
                    )
                }

                Column(
                    Modifier.padding(horizontal = 16.dp * scale).padding(top = 14.dp * scale),
                    verticalArrangement = Arrangement.spacedBy(12.dp * scale)
                ) {
                    // A missing fishing score yields an empty score list, not a hidden card.
                    if (hourly.isNotEmpty()) HourlyCard(hourly, isVip,
                        fishing?.hourlyScores ?: emptyList(), onVipClick)
                    now?.let { MetricsRow(it, waterTemp) }
                    // Shown to non-VIP users even with no daily data, so onVipClick stays
                    // reachable.
                    if (daily.isNotEmpty() || !isVip) SixDaySection(daily, isVip, onVipClick)
                }
            }

            // 底部留白
            Spacer(Modifier.height(100.dp * scale))
        }

        // 导航条覆盖在内容最上方
        var menuOpen by remember { mutableStateOf(false) }
        WeatherNavBar(
            name        = station.name,
            latitude    = station.latitude,
            longitude   = station.longitude,
            onBack      = onBack,
            isFavorite  = isFavorite,
            onFavorite  = remember(vm, station) { { vm.toggleFavorite(station) } },
            progress    = animatedProgress,
            menuOpen    = menuOpen,
            onShowMenu  = remember { { menuOpen = true } },
            onHideMenu  = remember { { menuOpen = false } }
        )
    }
}
