package com.peldatec.app.ui.home

import androidx.compose.runtime.State
import com.peldatec.app.data.model.FishingMark
import com.peldatec.app.data.model.TideStation

/** Un-favorite. Mark `mark_<id>` stations are unfavorited by removing the fishing mark. */
internal class StationFavoriteAction(
    private val station: TideStation,
    private val vm: HomeViewModel,
    private val fishingMarks: State<List<FishingMark>>,
) : () -> Unit {
    override fun invoke() {
        // Ids prefixed mark_ stand for fishing marks. Stripping the prefix gives the mark id, e.g.
        // mark_42 -> 42.
        if (station.id.startsWith("mark_")) {
            val markId = station.id.removePrefix("mark_")
            // If no mark matches, nothing happens, and toggleFavorite is never called for such
            // ids.
            fishingMarks.value.find { it.id == markId }?.let { vm.removeFishingMark(it) }
        } else {
            vm.toggleFavorite(station)
        }
    }
}
