package com.peldatec.app.ui.detail

import com.peldatec.app.data.model.TideStation

/**
 * Returns nothing; any results are stored by loadRealTideDaysForTrend itself.
 */
private suspend fun DetailViewModel.loadTrendDays(station: TideStation) {
    // 逐日拉取真实潮汐数据
    loadRealTideDaysForTrend(station)
}
