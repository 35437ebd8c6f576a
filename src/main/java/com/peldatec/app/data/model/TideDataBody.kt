package com.peldatec.app.data.model

/** 潮汐响应中的数据主体 */
data class TideDataBody(
    val peakPoints: List<PeakPoint> = emptyList(),
    val tidePoints: List<TidePoint> = emptyList(),
    val currentPoints: List<CurrentPoint> = emptyList(),
    val wavePoints: List<WavePoint> = emptyList()
)
