/*
 * Holds the state of a tide station detail screen and loads it from TideApiRepository into
 * StateFlows that the UI observes. load or selectDate picks a station and a day offset, and
 * loadAll fetches that day's tide, sun/moon and fishing score in parallel as one cancellable
 * dateJob. Weather and the trend data (35-day forecast plus several days of tide) load only on
 * request, through the IfNeeded methods, and survive date changes. Every fetch retries on failure,
 * while a successful null result is stored as it is. Date strings are built in the Asia/Shanghai
 * zone, so the day rolls over at Shanghai midnight whatever the device zone.
 */
package com.peldatec.app.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.peldatec.app.data.local.PrefsManager
import com.peldatec.app.data.model.DayTideData
import com.peldatec.app.data.model.FishingScoreResponse
import com.peldatec.app.data.model.ForecastResponse
import com.peldatec.app.data.model.SunmoonResponse
import com.peldatec.app.data.model.TideResponse
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.data.model.toDayTideData
import com.peldatec.app.data.model.WeatherDailyItem
import com.peldatec.app.data.model.WeatherHourlyItem
import com.peldatec.app.data.model.WeatherNowResponse
import com.peldatec.app.data.repository.AppRepository
import com.peldatec.app.data.repository.TideApiRepository
import com.peldatec.app.data.repository.TideAuthRepository
import com.peldatec.app.service.OfflineTileManager
import dagger.hilt.android.lifecycle.HiltViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class DetailViewModel @Inject constructor(
    private val apiRepo: TideApiRepository,
    private val appRepo: AppRepository,
    private val authRepo: TideAuthRepository,
    private val prefs: PrefsManager,
    val offlineTileManager: OfflineTileManager
) : ViewModel() {
    /**
     * The station being shown. load compares ids with it to decide whether to keep or reset the
     * per-station weather and trend data.
     */
    private val _station = MutableStateFlow<TideStation?>(null)
    val station: StateFlow<TideStation?> = _station.asStateFlow()

    // 0=今天, 1=明天, 2=后天...
    private val _selectedDateIndex = MutableStateFlow(0)
    val selectedDateIndex: StateFlow<Int> = _selectedDateIndex.asStateFlow()

    /**
     * Tide for the selected date. It is null both while a load runs and after every retry has
     * failed, and load uses non-null plus index 0 to skip reloading.
     */
    private val _tideData = MutableStateFlow<TideResponse?>(null)
    val tideData: StateFlow<TideResponse?> = _tideData.asStateFlow()

    private val _fishingScore = MutableStateFlow<FishingScoreResponse?>(null)
    val fishingScore: StateFlow<FishingScoreResponse?> = _fishingScore.asStateFlow()

    private val _sunmoon = MutableStateFlow<SunmoonResponse?>(null)
    val sunmoon: StateFlow<SunmoonResponse?> = _sunmoon.asStateFlow()

    // ── 天气数据 ──
    private val _weatherNow = MutableStateFlow<WeatherNowResponse?>(null)
    val weatherNow: StateFlow<WeatherNowResponse?> = _weatherNow.asStateFlow()

    private val _weatherHourly = MutableStateFlow<List<WeatherHourlyItem>>(emptyList())
    val weatherHourly: StateFlow<List<WeatherHourlyItem>> = _weatherHourly.asStateFlow()

    private val _weatherDaily = MutableStateFlow<List<WeatherDailyItem>>(emptyList())
    val weatherDaily: StateFlow<List<WeatherDailyItem>> = _weatherDaily.asStateFlow()

    // ── 35天预报 ──
    private val _forecast = MutableStateFlow<ForecastResponse?>(null)
    val forecast: StateFlow<ForecastResponse?> = _forecast.asStateFlow()

    // ── 真实潮汐数据 ──
    private val _realTideDays = MutableStateFlow<List<DayTideData>>(emptyList())
    val realTideDays: StateFlow<List<DayTideData>> = _realTideDays.asStateFlow()

    /**
     * Reads 0.0 both before tide data arrives and when the response has no weather block. Eagerly
     * makes it start collecting as soon as the ViewModel is created.
     */
    val waterTemp: StateFlow<Double> = _tideData
        .map { it?.weather?.waterTemp ?: 0.0 }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0.0)

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isTrendLoading = MutableStateFlow(false)
    val isTrendLoading: StateFlow<Boolean> = _isTrendLoading.asStateFlow()

    // ── 钓点详情缓存（key = "lat,lon,date"）──
    private val fishingScoreCache = mutableMapOf<String, FishingScoreResponse>()

    val isVip: StateFlow<Boolean> = authRepo.isVip

    /**
     * True while the current station's id is in favoriteIds. The value updates when either the
     * favorites set or the station changes.
     */
    val isFavoriteFlow: StateFlow<Boolean> = appRepo.favoriteIds
        .combine(_station) { ids, s -> s?.id in ids }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val tz = TimeZone.getTimeZone("Asia/Shanghai")
    /**
     * One shared formatter, pinned to the same zone as the Calendar in dateString so that both
     * agree on the day.
     */
    private val df = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply {
        timeZone = tz
    }

    /**
     * Adds offset days to now in Shanghai time and formats the result as yyyy-MM-dd. With offset
     * 1, a device whose local clock is still on the previous day gets the day after Shanghai's
     * today. Negative offsets go backwards.
     */
    private fun dateString(offset: Int): String {
        return Calendar.getInstance(tz).apply { add(Calendar.DAY_OF_YEAR, offset) }
            .let { df.format(it.time) }
    }

    fun load(station: TideStation) {
        // Same station: weather, forecast and realTideDays are kept, and only the date-bound data
        // is reloaded for today.
        if (_station.value?.id == station.id) {
            // The station is already showing today's tide, so nothing needs to be fetched.
            if (_selectedDateIndex.value == 0 && _tideData.value != null) return
            _tideData.value = null
            _sunmoon.value = null
            _fishingScore.value = null
            _selectedDateIndex.value = 0
            loadAll(station, 0)
            return
        }
        // 重置所有状态
        _tideData.value = null
        _sunmoon.value = null
        _fishingScore.value = null
        _weatherNow.value = null
        _weatherHourly.value = emptyList()
        _weatherDaily.value = emptyList()
        _forecast.value = null
        _realTideDays.value = emptyList()
        _selectedDateIndex.value = 0
        // The station is set only after all flows are cleared, so observers never pair the new
        // station with old data.
        _station.value = station
        loadAll(station, 0)
    }

    // The running load of a date's tide, sun/moon and score; a newer station or date cancels it,
    // so its late result can't overwrite the newer one.
    private var dateJob: Job? = null

    private fun loadAll(station: TideStation, dayOffset: Int) {
        // Any earlier date load is cancelled first, so its late writes can't replace this load's
        // results.
        dateJob?.cancel()
        dateJob = viewModelScope.launch {
            _isLoading.value = true
            val dateStr = dateString(dayOffset)
            // The three loads run concurrently, and isLoading clears only once all of them,
            // retries included, have finished.
            awaitAll(
                async { loadTide(station, dateStr) },
                async { loadSunmoon(station.latitude, station.longitude, dateStr) },
                async { loadFishingScore(station.latitude, station.longitude, dateStr) }
            )
            _isLoading.value = false
        }
    }

    /** 天气未加载时按需加载 */
    fun loadWeatherIfNeeded() {
        // Weather is fetched only once per station, since load clears weatherNow when the station
        // changes.
        if (_weatherNow.value != null) return
        val station = _station.value ?: return
        // At the station's wind point when one is saved.
        val (lat, lon) = getWindCoord(station.id) ?: Pair(station.latitude, station.longitude)
        viewModelScope.launch {
            loadWeather(lat, lon)
        }
    }

    /** 趋势数据未加载时按需加载 */
    fun loadTrendIfNeeded() {
        // Only the forecast is checked: if its retries all failed it stays null, and a later call
        // fetches both the forecast and the tide days again.
        if (_forecast.value != null) return
        val station = _station.value ?: return
        viewModelScope.launch {
            _isTrendLoading.value = true
            awaitAll(
                async { loadForecast(station) },
                async { loadRealTideDaysForTrend(station) }
            )
            _isTrendLoading.value = false
        }
    }

    /** 趋势首次加载：批量请求真实潮汐 */
    private suspend fun loadRealTideDaysForTrend(station: TideStation) {
        // VIP users get 7 days (offsets 0–6), other users get 2 (today and tomorrow).
        val days = if (authRepo.isVip.value) 7 else 2
        val allDays = loadTideDays(days, station)
        // An empty result keeps whatever list was there before instead of clearing it.
        if (allDays.isNotEmpty()) _realTideDays.value = allDays
    }

    private suspend fun loadTideDays(days: Int, station: TideStation): List<DayTideData> =
        coroutineScope {
            val jobs = (0 until days).map { offset ->
                async {
                    val dateStr = dateString(offset)
                    // When today is the selected date and its tide is already loaded, that
                    // response is reused and no request is made for offset 0.
                    if (offset == 0 && _selectedDateIndex.value == 0 && _tideData.value != null) {
                        _tideData.value?.toDayTideData(dateStr)
                    } else {
                        runCatching { apiRepo.fetchTide(station, dateStr) }
                            .getOrNull()
                            ?.toDayTideData(dateStr)
                    }
                }
            }
            // Days whose fetch failed or came back null are dropped, so the list can be shorter
            // than days. The remaining days stay in offset order.
            jobs.awaitAll().filterNotNull()
        }

    private suspend fun loadTide(station: TideStation, date: String, retries: Int = 3) {
        val result = runCatching {
            apiRepo.fetchTide(station, date)
        }
        // A successful null response is stored as null and is not retried.
        if (result.isSuccess) {
            _tideData.value = result.getOrNull()
        }
        // 失败自动重试
        if (result.isFailure && retries > 0) {
            // With retries = 3 there are up to 4 attempts, 2 s apart, so up to 6 s is spent
            // waiting before the last one.
            delay(2000)
            loadTide(station, date, retries - 1)
        }
    }

    private suspend fun loadSunmoon(lat: Double, lon: Double, date: String, retries: Int = 3) {
        val result = runCatching {
            apiRepo.fetchSunmoon(lat, lon, date)
        }
        if (result.isSuccess) {
            _sunmoon.value = result.getOrNull()
        }
        if (result.isFailure && retries > 0) {
            delay(2000)
            loadSunmoon(lat, lon, date, retries - 1)
        }
    }

    private suspend fun loadFishingScore(lat: Double, lon: Double, date: String, retries: Int = 3) {
        // The key joins the raw Double values as text. Coordinates 22.5, 114.1 and date d give
        // "22.5,114.1,d".
        val cacheKey = "$lat,$lon,$date"
        // 缓存命中直接复用，不重复网络请求
        fishingScoreCache[cacheKey]?.let {
            _fishingScore.value = it
            return
        }
        val result = runCatching {
            apiRepo.fetchFishingScore(lat, lon, date)
        }
        if (result.isSuccess) {
            val resp = result.getOrNull()
            _fishingScore.value = resp
            resp?.let { fishingScoreCache[cacheKey] = it }
        }
        if (result.isFailure && retries > 0) {
            delay(2000)
            loadFishingScore(lat, lon, date, retries - 1)
        }
    }

    private suspend fun loadForecast(station: TideStation, retries: Int = 3) {
        val result = runCatching {
            // Always asks for 35 days.
            apiRepo.fetchForecast(station, 35)
        }
        if (result.isSuccess) {
            _forecast.value = result.getOrNull()
        }
        if (result.isFailure && retries > 0) {
            delay(2000)
            loadForecast(station, retries - 1)
        }
    }

    /**
     * The index is used as a day offset from today and has no range check. The flows are cleared
     * before the station check, so with no station set the date data is still cleared.
     */
    fun selectDate(index: Int) {
        _selectedDateIndex.value = index
        _tideData.value = null
        _sunmoon.value = null
        _fishingScore.value = null
        // No station means there is nothing to load for the new date.
        val s = _station.value ?: return
        val dateStr = dateString(index)
        dateJob?.cancel()
        dateJob = viewModelScope.launch {
            _isLoading.value = true
            awaitAll(
                async { loadTide(s, dateStr) },
                async { loadSunmoon(s.latitude, s.longitude, dateStr) },
                async { loadFishingScore(s.latitude, s.longitude, dateStr) }
            )
            _isLoading.value = false
        }
    }

    /**
     * Reloads tide, sun/moon and score for the selected date and replaces any date load still
     * running.
     */
    fun retryTide() {
        val s = _station.value ?: return
        val dateStr = dateString(_selectedDateIndex.value)
        dateJob?.cancel()
        dateJob = viewModelScope.launch {
            _isLoading.value = true
            // Unlike loadAll, these run one after another, so each one's retries finish before the
            // next one starts.
            loadTide(s, dateStr)
            loadSunmoon(s.latitude, s.longitude, dateStr)
            loadFishingScore(s.latitude, s.longitude, dateStr)
            _isLoading.value = false
        }
    }

    fun toggleFavorite(station: TideStation) {
        // isFavoriteFlow changes once appRepo updates favoriteIds.
        appRepo.toggleFavorite(station)
    }

    /**
     * 用新坐标重新拉取天气
     */
    fun refreshWeatherAt(lat: Double, lon: Double) {
        // Not tied to dateJob, so a weather load already running is not cancelled. Whichever
        // finishes last sets the weather flows.
        viewModelScope.launch {
            loadWeather(lat, lon)
        }
    }

    /** 用指定 lat/lon 并发加载实况、逐时、逐日天气 — 失败自动重试 */
    private suspend fun loadWeather(lat: Double, lon: Double, retries: Int = 3) {
        val result = runCatching {
            // The three requests run in parallel inside one scope, so if any one fails the others
            // are cancelled and the whole set fails and is retried together.
            coroutineScope {
                val nowDeferred = async {
                    apiRepo.fetchWeatherNow(lat, lon)
                }
                val hourlyDeferred = async {
                    apiRepo.fetchWeatherHourly(lat, lon)
                }
                val dailyDeferred = async {
                    apiRepo.fetchWeatherDaily(lat, lon)
                }
                Triple(nowDeferred.await(), hourlyDeferred.await(), dailyDeferred.await())
            }
        }
        if (result.isSuccess) {
            // getOrThrow can't throw here because isSuccess was checked.
            val (now, hourly, daily) = result.getOrThrow()
            _weatherNow.value = now
            // A null hourly or daily response is stored as an empty list rather than as null.
            _weatherHourly.value = hourly?.hourly ?: emptyList()
            _weatherDaily.value = daily?.daily ?: emptyList()
        }
        if (result.isFailure && retries > 0) {
            delay(2000)
            loadWeather(lat, lon, retries - 1)
        }
    }

    /** 是否同意隐私政策 */
    fun getPrivacyConsented(): Boolean = prefs.privacyConsented

    /**
     * Gives the saved wind point for stationId, or null when none is saved. loadWeatherIfNeeded
     * then falls back to the station's coordinates.
     */
    fun getWindCoord(stationId: String): Pair<Double, Double>? {
        return apiRepo.getWindCoord(stationId)
    }

    fun saveWindCoord(stationId: String, lat: Double, lon: Double) {
        apiRepo.saveWindCoord(stationId, lat, lon)
    }
}
