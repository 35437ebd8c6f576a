/*
 * Backs the home screen by re-exposing repository state (favorites, fishing marks, VIP status,
 * loading flag, stations, login prompt) and adding its own derived state: a station search, lazily
 * loaded ports, current weather and nearby landmarks. Nearby landmarks are computed off the main
 * thread from GPS fixes, and a second one-shot coroutine covers the case where the location is
 * known before the station list arrives. Weather and ports load only when the screen asks for them
 * and keep their first successful result. User actions on favorites and marks are forwarded
 * directly to AppRepository.
 */
package com.peldatec.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldatec.app.data.local.PrefsManager
import com.peldatec.app.data.model.FishingMark
import com.peldatec.app.data.model.NearbyLandmark
import com.peldatec.app.data.model.PortInfo
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.data.model.WeatherNowResponse
import com.peldatec.app.data.repository.AppRepository
import com.peldatec.app.data.repository.TideApiRepository
import com.peldatec.app.data.repository.TideAuthRepository
import com.peldatec.app.service.LocationService
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@HiltViewModel
class HomeViewModel @Inject constructor(
    internal val appRepo:         AppRepository,
    private val authRepo:         TideAuthRepository,
    val locationService:          LocationService,
    private val tideApiRepo:      TideApiRepository,
    private val prefs:            PrefsManager,
) : ViewModel() {

    /** 隐私政策是否已同意 */
    val privacyConsented get() = prefs.privacyConsented

    // ── 收藏港口 ──────────────────────────────────────
    val favorites: StateFlow<List<TideStation>> = appRepo.favorites

    // ── 垂钓标记 ────────────────────────────────────────
    val fishingMarks: StateFlow<List<FishingMark>> = appRepo.fishingMarks

    // ── VIP 状态 ─────────────────────────────────────
    val isVip: StateFlow<Boolean> = authRepo.isVip

    // ── 加载状态 ─────────────────────────────────────
    val isLoading: StateFlow<Boolean> = appRepo.isLoading

    // ── 全部港口列表 ─────────────────────────────────
    val allStations: StateFlow<List<TideStation>> = appRepo.allStations

    // ── 未登录标记弹窗 ────────────────────────────────
    val showMarkLogin: StateFlow<Boolean> = appRepo.showMarkLogin

    // ── 港口列表（懒加载）──────────────────────────────
    private val _loadedPorts = MutableStateFlow<List<PortInfo>>(emptyList())
    val loadedPorts: StateFlow<List<PortInfo>> = _loadedPorts.asStateFlow()

    // ── 全文港口搜索（仅在用户输入时有内容）─────────────
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * A blank or whitespace-only query yields an empty list rather than every station. Name
     * matching ignores case but region matching does not; for example, "abc" matches a name "ABC
     * Harbour" but not a region spelled "ABC". Eager sharing keeps the result current even before
     * the UI subscribes.
     */
    val searchResults: StateFlow<List<TideStation>> =
        combine(appRepo.allStations, _searchQuery) { all, q ->
            if (q.isBlank()) emptyList()
            else all.filter {
                it.name.contains(q, ignoreCase = true) ||
                it.region.contains(q)
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Updating the query re-runs the combine above against the latest station list.
     */
    fun setSearchQuery(q: String) { _searchQuery.value = q }

    // ── 气象数据（已有结果时不再加载）────────────────────
    private val _weather = MutableStateFlow<WeatherNowResponse?>(null)
    val weather: StateFlow<WeatherNowResponse?> = _weather.asStateFlow()

    // ── 附近地标（基于实时 GPS）────────────────────────
    private val _nearbyLandmarks = MutableStateFlow<List<NearbyLandmark>>(emptyList())
    val nearbyLandmarks: StateFlow<List<NearbyLandmark>> = _nearbyLandmarks.asStateFlow()

    init {
        // 独立订阅 GPS 更新 nearbyLandmarks，与 allStations 解耦
        // distinctUntilChanged 忽略 <30km 的位置变化，减少 computeNearby 调用
        viewModelScope.launch {
            // The comparator is checked against the last fix that passed, not the previous raw
            // fix. Slow drift is therefore ignored until it adds up to 30 km from that point, and
            // only then does a recompute run.
            locationService.location
                .filterNotNull()
                .distinctUntilChanged { loc1, loc2 -> loc1.distanceTo(loc2) < 30_000f }
                .collect { loc ->
                    val result = withContext(Dispatchers.Default) {
                        appRepo.computeNearby(loc.latitude, loc.longitude)
                    }
                    _nearbyLandmarks.value = result
                }
        }
        // stations 后到时补算（GPS 早就绪的情况）
        viewModelScope.launch {
            // This suspends until the first non-empty station list. It then recomputes only if a
            // location is already known and the GPS collector has not produced any landmarks yet.
            // With no fix at this moment it simply ends, leaving later fixes to the collector
            // above.
            appRepo.allStations.filter { it.isNotEmpty() }.first()
            val loc = locationService.location.value ?: return@launch
            if (_nearbyLandmarks.value.isEmpty()) {
                val result = withContext(Dispatchers.Default) {
                    appRepo.computeNearby(loc.latitude, loc.longitude)
                }
                _nearbyLandmarks.value = result
            }
        }
    }

    /** 已有缓存则跳过；最多等待 10 秒获取位置 */
    fun loadWeatherIfNeeded() {
        if (_weather.value != null) return
        viewModelScope.launch {
            // The wait is 10,000 ms for the first non-null fix. On timeout, nothing is fetched and
            // weather stays null.
            val loc = withTimeoutOrNull(10_000) {
                locationService.location.filterNotNull().first()
            } ?: return@launch
            // A thrown error is swallowed, so weather stays null and a later call to this method
            // tries again.
            runCatching { tideApiRepo.fetchWeatherNow(loc.latitude, loc.longitude) }
                .onSuccess { _weather.value = it }
        }
    }

    /** 先显示本地缓存的港口，再从服务端拉取最新列表 */
    fun loadPortsIfNeeded() {
        // Cached ports are published at once so the list is not blank while the network call runs.
        // The fetched list replaces them only when it is non-empty, so an empty response keeps the
        // cache on screen.
        if (_loadedPorts.value.isNotEmpty()) return
        val cachedPorts = tideApiRepo.getCachedPorts()
        if (cachedPorts.isNotEmpty()) _loadedPorts.value = cachedPorts
        viewModelScope.launch {
            val ports = tideApiRepo.fetchPorts()
            if (ports.isNotEmpty()) _loadedPorts.value = ports
        }
    }

    fun toggleFavorite(station: TideStation) {
        appRepo.toggleFavorite(station)
    }

    fun reorderFavorites(from: Int, to: Int) {
        appRepo.reorderFavorites(from, to)
    }

    fun commitPendingMark() {
        appRepo.commitPendingMark()
    }

    fun dismissMarkLogin() {
        appRepo.dismissMarkLogin()
    }

    /** 手动新增标记 */
    fun addFishingMark(mark: FishingMark) {
        appRepo.addFishingMark(mark)
    }

    /** 删除标记 */
    fun removeFishingMark(mark: FishingMark) {
        appRepo.removeFishingMark(mark)
    }

    fun renameFishingMark(mark: FishingMark, newName: String) {
        // Only the mark's id is passed on; the repository resolves the mark itself.
        appRepo.renameFishingMark(mark.id, newName)
    }

    /** 计算港口距离（读取最新 GPS 位置，无位置时用站点自带距离）*/
    fun distanceKm(station: TideStation): Int {
        val loc = locationService.location.value ?: return station.distanceKm
        // Metres are cut down to whole kilometres and floored at 1. For example, 1,500 m gives 1
        // km, 2,900 m gives 2 km, and 400 m would truncate to 0 but shows as 1.
        return (station.distanceMeters(loc.latitude, loc.longitude) / 1000).toInt().coerceAtLeast(1)
    }
}
