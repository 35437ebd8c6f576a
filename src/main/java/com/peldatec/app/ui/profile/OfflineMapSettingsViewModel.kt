/*
 * Holds what the offline satellite map settings screen shows: stations the user marked deleted,
 * each paired with a display name, and the tile files found on disk with their sizes in bytes.
 * deleteStation, redownload and clearAll pass the work to the tile manager or prefs and then call
 * refreshDeleted. The deleted list is therefore rebuilt on demand rather than observed. diskMap
 * stays empty until scanDisk has been called and its coroutine has finished.
 */
package com.peldatec.app.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldatec.app.data.local.PrefsManager
import com.peldatec.app.service.OfflineTileManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class OfflineMapSettingsViewModel @Inject constructor(
    val tileManager: OfflineTileManager,
    private val prefs: PrefsManager,
) : ViewModel() {

    // 用户明确标记删除的卫星 ID ↔ 卫星名
    private val _deletedIds = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val deletedIds: StateFlow<List<Pair<String, String>>> = _deletedIds.asStateFlow()

    // 磁盘实际文件：stationId → sizeBytes
    private val _diskMap = MutableStateFlow<Map<String, Long>>(emptyMap())
    val diskMap: StateFlow<Map<String, Long>> = _diskMap.asStateFlow()

    /**
     * Builds the deleted list once from prefs when the view model is created.
     */
    init { refreshDeleted() }

    fun deleteStation(stationId: String) {
        tileManager.deleteStation(stationId)
        refreshDeleted()
    }

    /**
     * 重新下载：从 prefs 取回卫星 info 重新加入队列。
     * 拿不到 info 就只刷新删除列表。
     */
    fun redownload(stationId: String) {
        val info = prefs.getSatelliteStationInfo(stationId)
        if (info != null) {
            val (lat, lon, name) = info
            tileManager.enqueueDownload(stationId, lat, lon, name)
        }
        refreshDeleted()
    }

    /** 清空所有离线瓦片 + 用户删除标记 */
    fun clearAll() {
        tileManager.clearAll()
        // Removes every deletion mark, so the refresh that follows sets deletedIds to an empty
        // list.
        prefs.userDeletedSatelliteIds = emptySet()
        refreshDeleted()
    }

    /** 扫描磁盘，结果写入 diskMap */
    fun scanDisk() {
        viewModelScope.launch {
            // The scan result replaces the whole map; entries from an earlier scan are not merged
            // in.
            _diskMap.value = tileManager.scanDisk()
        }
    }

    private fun refreshDeleted() {
        val ids = prefs.userDeletedSatelliteIds
        // 优先用 downloadedStations 里的名字
        // 没有的话用 prefs 里保存的卫星名，再没有就用 stationId 兜底
        val meta = tileManager.downloadedStations.value
        _deletedIds.value = ids.map { id ->
            val existing = meta.firstOrNull { it.stationId == id }
            val name = existing?.stationName
                ?: prefs.getSatelliteStationInfo(id)?.third
                ?: id
            id to name
        }
    }
}
