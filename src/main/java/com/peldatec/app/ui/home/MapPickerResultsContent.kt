package com.peldatec.app.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.TextureMapView
import com.amap.api.maps.model.LatLng
import com.peldatec.app.data.model.FishingMark
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.ui.theme.TideTextSecondary

/**
 * Every dp and sp size here is multiplied by s, so the whole list scales together.
 */
class MapPickerResultsContent(
    
    private val s: Float,
    
    private val searchResults: List<TideStation>,
    private val keyboard: SoftwareKeyboardController?,
    private val mapViewHolder: Array<TextureMapView?>,
    private val selectedStationState: MutableState<TideStation?>,
    private val selectedMarkState: MutableState<FishingMark?>,
    private val searchTextState: MutableState<String>,
    private val showResultsState: MutableState<Boolean>
    
) {@Composable
    operator fun ColumnScope.invoke() {
        // Caps the list at 280dp times s; longer results scroll inside it.
        LazyColumn(modifier = Modifier.heightIn(max = 280.dp * s)) {
            // An empty result list renders no rows and no dividers.
            items(searchResults) { station ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Hides the keyboard first so the map is visible while the camera
                            // moves.
                            keyboard?.hide()
                            searchTextState.value = station.name
                            showResultsState.value = false
                            selectedStationState.value = station
                            // A station pick clears any fishing mark, so only one of the two is
                            // selected.
                            selectedMarkState.value = null
                            // Animate camera to station
                            mapViewHolder[0]?.map?.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    LatLng(station.latitude, station.longitude), 13f
                                )
                            )
                        }
                        .padding(horizontal = 16.dp * s, vertical = 12.dp * s),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp * s)
                ) {
                    Icon(Icons.Filled.LocationOn, null, Modifier.size(18.dp * s), tint = MapBlue)
                    // Weight 1 gives the name all spare width, pushing the region text to the
                    // row's end.
                    Text(station.name, modifier = Modifier.weight(1f), fontSize = (15f * s).sp)
                    Text(station.region, fontSize = (12f * s).sp, color = TideTextSecondary)
                }
                // The 44dp inset is 16 row padding plus 18 icon plus 10 spacing, so the line
                // starts under the name text.
                HorizontalDivider(
                    modifier = Modifier.padding(start = 44.dp * s),
                    thickness = 0.5f.dp * s,
                    color = Color.Black.copy(alpha = 0.07f)
                )
            }
        }
    }
}
