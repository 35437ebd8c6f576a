package com.peldatec.app.ui.detail

import com.peldatec.app.data.model.TideResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Helper to extract water temp from TideResponse flow
class WaterTempFlow(private val source: Flow<TideResponse?>) : Flow<Double> {
    override suspend fun collect(collector: FlowCollector<Double>) {
        // Every source item, including null, yields exactly one Double downstream.
        source.collect(WaterTempCollector(collector))
    }
}
