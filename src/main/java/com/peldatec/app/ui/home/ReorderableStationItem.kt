package com.peldatec.app.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldatec.app.data.model.FishingMark
import com.peldatec.app.data.model.TideStation
import sh.calvin.reorderable.ReorderableCollectionItemScope

/** A draggable favorite station row. */
internal class ReorderableStationItem(
    private val station: TideStation,
    private val vm: HomeViewModel,
    private val onStationClick: (TideStation) -> Unit,
    private val fishingMarks: State<List<FishingMark>>,
    private val scale: Float,
) {
    @Composable
    operator fun ReorderableCollectionItemScope.invoke(isDragging: Boolean) {
        // Distance is recomputed on every recomposition.
        val dist = vm.distanceKm(station)
        // Click handlers are remembered, keyed on the values they capture.
        val clickAction = remember(onStationClick, station) { StationClickAction(onStationClick, station) }
        // Keyed on the State object, not its value, so the action reads the current marks when
        // clicked.
        val favoriteAction = remember(station, fishingMarks, vm) { StationFavoriteAction(station, vm, fishingMarks) }
        // Dragging starts only from the handle modifier. Padding scales with scale, e.g. 1.5 gives
        // 21dp by 6dp.
        FavoriteCard(station, dist, clickAction, favoriteAction, Modifier.draggableHandle(), Modifier.padding(horizontal = (14f * scale).dp, vertical = (4f * scale).dp))
    }
}
