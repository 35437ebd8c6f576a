package com.peldatec.app.ui.detail

import com.peldatec.app.data.model.TideResponse
import kotlinx.coroutines.flow.FlowCollector

class WaterTempCollector<T>(private val collector: FlowCollector<Double>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null response, weather or water temp emits 0.0; a non-null value of another type
        // throws.
        @Suppress("UNCHECKED_CAST")
        val response = value as TideResponse?
        collector.emit(response?.weather?.waterTemp ?: 0.0)
    }
}
