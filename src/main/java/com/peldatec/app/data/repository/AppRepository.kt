/*
 * Holds the app's shared state for tide stations, favorites, fishing marks and custom names as
 * StateFlows, each seeded from PrefsManager and written back to it after every change. Fishing
 * marks sit in the same favorite id list as stations under a "mark_" prefix, and the combined
 * favorites flow turns those ids back into stations. Offline tiles are keyed "gs_" plus the
 * favorite id. Construction starts the station load and two collectors that sync marks on login
 * and download tiles when VIP turns on. A guest adding a third mark is held as a pending mark
 * until commitPendingMark stores it.
 */
package com.peldatec.app.data.repository

import com.peldatec.app.data.local.PrefsManager
import com.peldatec.app.data.model.FishingMark
import com.peldatec.app.data.model.FishingPeriod
import com.peldatec.app.data.model.LandmarkKind
import com.peldatec.app.data.model.NearbyLandmark
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.service.OfflineTileManager
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch

@Singleton
class AppRepository @Inject constructor(
    private val prefs: PrefsManager,
    private val authRepo: TideAuthRepository,
    private val apiRepo: TideApiRepository,
    private val offlineMgr: OfflineTileManager
) {
    private var stationsJob: Job? = null
    /**
     * With a SupervisorJob, a failing child such as a spot upload does not cancel the scope or the
     * login and VIP collectors.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _allStations = MutableStateFlow<List<TideStation>>(emptyList())
    val allStations: StateFlow<List<TideStation>> = _allStations.asStateFlow()
    /**
     * Public and mutable; loadRemoteStations sets it true only while no stations are in memory.
     */
    val isLoading = MutableStateFlow(false)

    // Favorites
    private val _favoriteIds = MutableStateFlow(prefs.favoriteIds)
    val favoriteIds: StateFlow<List<String>> = _favoriteIds.asStateFlow()
    /**
     * Prefs are read once here; after that the in-memory flows lead and prefs receive the same
     * list after each change.
     */
    private val _fishingMarks = MutableStateFlow(prefs.fishingMarks)
    val fishingMarks: StateFlow<List<FishingMark>> = _fishingMarks.asStateFlow()

    /**
     * Ids resolve in stored order, and any id with no matching mark or station is dropped. With
     * ids ["a1", "mark_7"] and stations not yet loaded, only mark 7 appears. Eager sharing keeps
     * the value current with no collectors.
     */
    val favorites: StateFlow<List<TideStation>> = combine(_favoriteIds, _allStations, _fishingMarks) { ids, stations, marks ->
        ids.mapNotNull { id ->
            if (id.startsWith("mark_")) {
                marks.find { it.id == id.removePrefix("mark_") }?.toStation()
            } else {
                stations.find { it.id == id }
            }
        }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    // Custom names
    private val _customNames = MutableStateFlow(prefs.getAllCustomNames())
    val customNames: StateFlow<Map<String, String>> = _customNames.asStateFlow()

    /**
     * Reads prefs directly, not the customNames flow.
     */
    fun displayName(station: TideStation): String {
        return prefs.getCustomName(station.id) ?: station.name
    }

    fun setCustomName(stationId: String, name: String) {
        prefs.setCustomName(stationId, name)
        // Re-reads the whole map so the flow matches what prefs now hold.
        _customNames.value = prefs.getAllCustomNames()
    }

    // Fishing marks
    fun addFishingMark(mark: FishingMark) {
        // If not logged in and 2+ marks exist, prompt login
        if (prefs.token == null && _fishingMarks.value.size >= 2) {
            _pendingLoginMark.value = mark
            _showMarkLogin.value = true
            return
        }
        // Atomic updates, so a login sync merging marks on another thread loses neither side.
        val updated = _fishingMarks.updateAndGet { it + mark }
        prefs.fishingMarks = updated
        val ids = _favoriteIds.updateAndGet { it + "mark_${mark.id}" }
        prefs.favoriteIds = ids
        // The upload is fired on the IO scope and not awaited, and its result is not checked here.
        scope.launch { apiRepo.submitSpot(mark.name, mark.latitude, mark.longitude) }
        // VIP 用户标注后直接下载
        if (prefs.isVipUser) {
            // The key "gs_mark_<id>" is the one removeFishingMark deletes and
            // autoDownloadAllFavorites builds as "gs_$id".
            offlineMgr.autoDownload("gs_mark_${mark.id}", mark.latitude, mark.longitude, mark.name)
        }
    }

    /** 登录后确认提交待定钓点 */
    fun commitPendingMark() {
        // No-op without a pending mark. Neither the token nor the two-mark rule is checked here.
        val mark = _pendingLoginMark.value ?: return
        val updated = _fishingMarks.updateAndGet { it + mark }
        prefs.fishingMarks = updated
        val ids = _favoriteIds.updateAndGet { it + "mark_${mark.id}" }
        prefs.favoriteIds = ids
        scope.launch { apiRepo.submitSpot(mark.name, mark.latitude, mark.longitude) }
        if (prefs.isVipUser) offlineMgr.autoDownload("gs_mark_${mark.id}", mark.latitude, mark.longitude, mark.name)
        _pendingLoginMark.value = null
        _showMarkLogin.value = false
    }

    /** Hides the prompt; the pending mark stays until commitPendingMark stores it after login. */
    fun dismissMarkLogin() {
        _showMarkLogin.value = false
    }
    /**
     * Drops the mark, its "mark_" favorite id and its tiles. An unknown id leaves both lists
     * unchanged, but they are still rewritten and the delete is still called.
     */
    fun removeFishingMark(mark: FishingMark) {
        val updated = _fishingMarks.value.filter { it.id != mark.id }
        _fishingMarks.value = updated
        prefs.fishingMarks = updated
        val ids = _favoriteIds.value.filter { it != "mark_${mark.id}" }
        _favoriteIds.value = ids
        prefs.favoriteIds = ids
        offlineMgr.deleteStation("gs_mark_${mark.id}")
    }

    fun renameFishingMark(id: String, name: String) {
        // Only the mark with a matching id is renamed. The favorites flow re-emits because the
        // marks flow changed.
        val updated = _fishingMarks.value.map { m -> if (m.id == id) m.copy(name = name) else m }
        _fishingMarks.value = updated
        prefs.fishingMarks = updated
    }

    // Favorites
    fun addFavorite(station: TideStation) {
        val current = _favoriteIds.value
        // The cap of 10 counts mark ids too, and a duplicate id is ignored. Only this method
        // checks the cap, because mark ids are appended elsewhere without it.
        if (current.size < 10 && station.id !in current) {
            offlineMgr.enqueueDownload("gs_${station.id}", station.latitude, station.longitude, station.name)
            val updated = current + station.id
            _favoriteIds.value = updated
            prefs.favoriteIds = updated
        }
    }

    fun removeFavorite(station: TideStation) {
        // A "mark_" id is routed to removeFishingMark so the mark and its tiles go as well. If no
        // mark matches, nothing changes.
        if (station.id.startsWith("mark_")) {
            val markId = station.id.removePrefix("mark_")
            _fishingMarks.value.find { it.id == markId }?.let { removeFishingMark(it) }
        } else {
            val updated = _favoriteIds.value.filter { it != station.id }
            _favoriteIds.value = updated
            prefs.favoriteIds = updated
            offlineMgr.deleteStation("gs_${station.id}")
        }
    }

    fun isFavorite(station: TideStation) = station.id in _favoriteIds.value

    fun toggleFavorite(station: TideStation) {
        if (isFavorite(station)) removeFavorite(station)
        else addFavorite(station)
    }

    /**
     * The item is removed, then inserted at `to` in the shortened list, so [a, b, c] moved from 0
     * to 2 gives [b, c, a]. An out-of-range index is ignored.
     */
    fun reorderFavorites(from: Int, to: Int) {
        val ids = _favoriteIds.value.toMutableList()
        if (from in ids.indices && to in ids.indices) {
            ids.add(to, ids.removeAt(from))
            _favoriteIds.value = ids
            prefs.favoriteIds = ids
        }
    }

    // Station loading — 有缓存显示缓存，无缓存才 loading 圈，失败自动重试但不永久等
    private val _stationsLoadFailed = MutableStateFlow(false)
    val stationsLoadFailed: StateFlow<Boolean> = _stationsLoadFailed.asStateFlow()

    /**
     * Cancels any earlier fetch loop and clears the failure flag first. The cache is used only
     * when memory is empty, and the spinner shows only if both are empty.
     */
    fun loadRemoteStations() {
        stationsJob?.cancel()
        _stationsLoadFailed.value = false
        // 优先用缓存，内存有就立即显示
        if (_allStations.value.isEmpty()) {
            val cached = apiRepo.getCachedStations()
            if (cached.isNotEmpty()) _allStations.value = cached
        }
        isLoading.value = _allStations.value.isEmpty()
        stationsJob = scope.launch {
            var attempts = 0
            // Up to 5 fetches, 3 s apart. The worst case is 5 fetches plus 12 s of waiting before
            // the failure flag is set.
            while (attempts < 5) {
                val stations = apiRepo.fetchStations()
                if (stations.isNotEmpty()) {
                    _allStations.value = stations
                    _stationsLoadFailed.value = false
                    isLoading.value = false
                    return@launch
                }
                // When a fetch comes back empty but cached stations are already shown, the loop
                // stops after that single attempt.
                if (_allStations.value.isNotEmpty()) {
                    isLoading.value = false; return@launch
                }
                attempts++
                if (attempts < 5) {
                    delay(3_000)
                } else {
                    _stationsLoadFailed.value = true
                }
            }
            // Reached only after the fifth empty fetch.
            isLoading.value = false
        }
    }

    // ═══════ Fishing Periods ═══════
    data class FishingViewModelData(
        val stationId: String,
        var periods: List<FishingPeriod> = emptyList(),
        var score: Int = 0
    )

    // LRU cache for fishing data (access-ordered, at most 5 entries)
    private val fishingVMs = LinkedHashMap<String, FishingViewModelData>(8, 0.75f, true)

    /**
     * The same mutable object is returned on each hit, so periods and score set by a caller
     * persist while the entry stays. With A to E used in that order, asking for F evicts A.
     */
    fun getFishingData(stationId: String): FishingViewModelData {
        /**
         * With access ordering, the first entry is the least recently used. On a miss it is evicted
         * before the new entry goes in, which keeps the map at no more than 5 entries.
         */
        if (stationId !in fishingVMs && fishingVMs.size >= 5) {
            fishingVMs.remove(fishingVMs.entries.first().key)
        }
        return fishingVMs.getOrPut(stationId) { FishingViewModelData(stationId) }
    }

    fun computeNearby(lat: Double, lon: Double): List<NearbyLandmark> {
        // Keeps stations closer than 200,000 m (200 km), nearest first, at most 20. An empty list
        // of stations gives an empty result.
        val stations = allStations.value
            .map { Pair(it, it.distanceMeters(lat, lon)) }
            .filter { it.second < 200_000 }
            .sortedBy { it.second }
            .take(20)

        return stations.map { (station, dist) ->
            NearbyLandmark(
                id = station.id,
                name = station.name,
                kind = LandmarkKind.STATION,
                latitude = station.latitude,
                longitude = station.longitude,
                distanceKm = (dist / 1000).toInt().coerceAtLeast(1),
                distanceMeters = dist,
                tideStation = station
            )
        }
    }

    // Auto-download offline tiles for all favorites (marks only for VIP users)
    fun autoDownloadAllFavorites() {
        // Marks are downloaded only when prefs says VIP. A station id not in the loaded list is
        // skipped.
        _favoriteIds.value.forEach { id ->
            if (id.startsWith("mark_")) {
                if (prefs.isVipUser) {
                    val mark = _fishingMarks.value.find { it.id == id.removePrefix("mark_") }
                    mark?.let { offlineMgr.autoDownload("gs_$id", it.latitude, it.longitude, it.name) }
                }
            } else {
                val station = _allStations.value.find { it.id == id } ?: return@forEach
                offlineMgr.autoDownload("gs_$id", station.latitude, station.longitude, station.name)
            }
        }
    }

    /** 登录后从云端拉取标记钓点 + 提交本地标记 */
    suspend fun syncMarksAfterLogin() {
        // If the fetch fails, the method returns without uploading anything. If the cloud has no
        // marks, the local list is uploaded as it is.
        val remoteMarks = apiRepo.fetchUserMarks().getOrNull() ?: return
        if (remoteMarks.isEmpty()) {
            // 云端无数据 → 提交本地标记
            apiRepo.syncUserMarks(_fishingMarks.value)
            return
        }
        // 合并本地和云端（ID 不重复的加入本地）
        val localIds = _fishingMarks.value.map { it.id }.toSet()
        // Only remote marks with new ids are added. For a shared id, the local mark wins.
        val newMarks = remoteMarks
            .filter { it.id !in localIds }
            .map { FishingMark(it.id, it.name, it.lat, it.lon) }
        if (newMarks.isNotEmpty()) {
            val merged = _fishingMarks.updateAndGet { it + newMarks }
            prefs.fishingMarks = merged
            val ids = _favoriteIds.updateAndGet { it + newMarks.map { m -> "mark_${m.id}" } }
            prefs.favoriteIds = ids
            // VIP 用户自动下载新拉取的标记钓点
            if (authRepo.isVip.value) {
                autoDownloadAllFavorites()
            }
        }
        // 同步本地标记到云端
        apiRepo.syncUserMarks(_fishingMarks.value)
    }

    // ── 标记登录提示 ──
    private val _pendingLoginMark = MutableStateFlow<FishingMark?>(null)
    val pendingLoginMark: StateFlow<FishingMark?> = _pendingLoginMark.asStateFlow()
    private val _showMarkLogin = MutableStateFlow(false)
    val showMarkLogin: StateFlow<Boolean> = _showMarkLogin.asStateFlow()

    /**
     * Runs after every property initializer above, so all flows exist before loading and
     * collection begin.
     */
    init {
        loadRemoteStations()
        // 监听登录成功 → 同步标记
        scope.launch {
            // Collection is sequential, so a second login event waits until the previous sync
            // finishes.
            authRepo.loginEvent.collect {
                syncMarksAfterLogin()
            }
        }
        // 监听 VIP 状态 → 自动下载所有收藏
        scope.launch {
            // The current value is delivered first, so an already-VIP user gets a full download at
            // startup, and again each time true is emitted.
            authRepo.isVip.collect { vip ->
                if (vip) autoDownloadAllFavorites()
            }
        }
    }

    /** 测试用：设置待提交标记 */
    fun setPendingMarkForTest(mark: FishingMark) {
        // Sets the pending mark without showing the prompt, for use with commitPendingMark.
        _pendingLoginMark.value = mark
    }
}
