package com.peldatec.app.ui.home

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldatec.app.data.model.FishingMark
import com.peldatec.app.data.model.NearbyLandmark
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.data.model.WeatherNowResponse
import sh.calvin.reorderable.ReorderableLazyListState

/**
 * Holds State handles rather than values, so reading .value inside invoke lets recomposition pick
 * up changes.
 */
internal class HomeScreenContent(
    private val s: Float,
    private val lazyListState: LazyListState,
    private val isVip: State<Boolean>,
    private val onVipClick: () -> Unit,
    private val weather: State<WeatherNowResponse?>,
    private val cityName: State<String>,
    private val favorites: State<List<TideStation>>,
    private val reorderState: ReorderableLazyListState,
    private val vm: HomeViewModel,
    private val onStationClick: (TideStation) -> Unit,
    private val fishingMarks: State<List<FishingMark>>,
    private val onAddMarkClick: () -> Unit,
    private val nearbyLandmarks: State<List<NearbyLandmark>>,
    private val isLoading: State<Boolean>,
    private val favExpanded: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            state = lazyListState,
            contentPadding = PaddingValues(bottom = 40.dp * s)
        ) {
            // VIP Banner for non-VIP users
            if (!isVip.value) {
                item { VipBanner(onVipClick, s) }
            }
            // 1. Weather Header (Scrollable)
            item { WeatherSection(weather, cityName) }
            
            // 2. Favorites Section Header
            item { FavoritesHeader(favExpanded, s) }
            
            // 3. Favorite Items
            if (favExpanded.value) {
                // Keys are station ids; the reorder state tracks rows by key, and duplicate ids
                // make LazyColumn throw.
                items(favorites.value, key = { it.id }) { station ->
                    FavoriteStationItem(
                        station = station,
                        reorderState = reorderState,
                        vm = vm,
                        onStationClick = onStationClick,
                        fishingMarks = fishingMarks,
                        s = s
                    )
                }
                // The add button appears only while favorites are expanded, after the last
                // station.
                item {
                    // 添加钓点按钮
                    AddMarkButton(onAddMarkClick, s)
                }
            }
            
            // 4. Nearby Data Section
            if (nearbyLandmarks.value.isNotEmpty() || isLoading.value) {
                item { HomeScreenNearbyHeader() }
            }
                
            // A spinner shows only on the first load; on a refresh the already-loaded landmarks
            // stay visible instead.
            if (isLoading.value && nearbyLandmarks.value.isEmpty()) {
                item { NearbyLoading(s) }
            } else {
                // Landmark ids must be unique, as with favorites.
                items(nearbyLandmarks.value, key = { it.id }) { landmark ->
                    NearbyLandmarkItem(landmark, onStationClick, s)
                }
                
                // The footer is skipped when nothing loaded, leaving no empty trailing section.
                if (nearbyLandmarks.value.isNotEmpty()) {
                    item { NearbyFooter(s) }
                }
            }
        }
    }
}
