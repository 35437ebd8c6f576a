/*
 * Holds the station chosen for satellite history, its sorted date list and the selected date index
 * as state flows for the UI, and sends analytics events without waiting for them. load looks the
 * station up among the tile manager's downloaded stations and selects its last date; selectIndex
 * then moves that selection.
 */
package com.peldatec.app.ui.satellite

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldatec.app.data.model.OfflineStationMeta
import com.peldatec.app.data.remote.TideApi
import com.peldatec.app.service.OfflineTileManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class SatelliteHistoryViewModel @Inject constructor(
    val tileManager: OfflineTileManager, private val api: TideApi,
    private val deviceId: String,
) : ViewModel() {

    private val _meta = MutableStateFlow<OfflineStationMeta?>(null)
    val meta: StateFlow<OfflineStationMeta?> = _meta.asStateFlow()

    private val _sortedDates = MutableStateFlow<List<String>>(emptyList())
    val sortedDates: StateFlow<List<String>> = _sortedDates.asStateFlow()

    private val _selectedIndex = MutableStateFlow(0)
    val selectedIndex: StateFlow<Int> = _selectedIndex.asStateFlow()

    fun load(stationId: String) {
        // Returns early when this station is already loaded, so calling load again keeps the
        // user's current selection.
        if (_meta.value?.stationId == stationId) return
        val station = tileManager.downloadedStations.value.firstOrNull { it.stationId == stationId }
        _meta.value = station
        // Dates are sorted as plain strings; a station that isn't found gives an empty list.
        val dates = (station?.dates ?: emptyList()).sorted()
        _sortedDates.value = dates
        // Selects the last sorted date: with 5 dates the index is 4, and with none coerceAtLeast
        // gives 0 instead of -1.
        _selectedIndex.value = (dates.size - 1).coerceAtLeast(0)
    }

    /**
     * The index is not range-checked against sortedDates.
     */
    fun selectIndex(index: Int) { _selectedIndex.value = index }

    fun logView(stationId: String) { viewModelScope.launch {
        // runCatching drops any failure of the call, so a failed event is lost without an error;
        // ts is in whole seconds.
        runCatching { api.collectEvent(
            mapOf("device_id" to deviceId, "event" to "satellite_history",
                "params" to mapOf("station_id" to stationId), "ts" to System.currentTimeMillis() / 1000)) }
    }}
    fun logDwell(stationId: String, secs: Int) { viewModelScope.launch {
        runCatching { api.collectEvent(
            mapOf("device_id" to deviceId, "event" to "satellite_dwell",
                "params" to mapOf("station_id" to stationId, "secs" to secs),
                "ts" to System.currentTimeMillis() / 1000)) }
    }}
}
