package com.peldatec.app.ui.detail

import com.peldatec.app.data.model.DayTideData
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.data.model.toDayTideData

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun DetailViewModel.loadTideDays(days: Int, station: TideStation): List<DayTideData> =
    coroutineScope {
        val jobs = (0 until days).map { offset ->
            async {
                val dateStr = dateString(offset)
                // Day 0 reuses the tide data already loaded, but only while today is selected.
                if (offset == 0 && _selectedDateIndex.value == 0 && _tideData.value != null) {
                    _tideData.value?.toDayTideData(dateStr)
                } else {
                    runCatching { apiRepo.fetchTide(station, dateStr) }
                        .getOrNull()
                        ?.toDayTideData(dateStr)
                }
            }
        }
        // Failed days become null and are dropped, so the list may be shorter than days.
        jobs.awaitAll().filterNotNull()
    }
