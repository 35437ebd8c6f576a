/*
 * Fetches tide, sun and moon, weather, fishing-score, forecast, station, port, user-mark, feedback
 * and satellite data through TideApi, with an in-memory map cache and a PrefsManager JSON cache in
 * front of some of the calls. Cached reads check the map first, then stored JSON, then the
 * network. A successful network result is written back to whichever layers that method uses. Every
 * network call runs on Dispatchers.IO inside runCatching, so failures come back as null, an empty
 * list or a failed Result rather than as thrown exceptions. Construction launches a one-off sweep
 * that deletes out-of-date stored weather and tide JSON.
 */
package com.peldatec.app.data.repository

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peldatec.app.data.local.PrefsManager
import com.peldatec.app.data.model.FishingMark
import com.peldatec.app.data.model.FishingScoreResponse
import com.peldatec.app.data.model.ForecastResponse
import com.peldatec.app.data.model.PortInfo
import com.peldatec.app.data.model.SunmoonResponse
import com.peldatec.app.data.model.TideResponse
import com.peldatec.app.data.model.TideStation
import com.peldatec.app.data.model.WeatherDailyResponse
import com.peldatec.app.data.model.WeatherHourlyResponse
import com.peldatec.app.data.model.WeatherNowResponse
import com.peldatec.app.data.remote.TideApi
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.TimeZone
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Being a singleton means the memory caches below and the startup eviction exist once per
 * component rather than per injection site.
 */
@Singleton
class TideApiRepository @Inject constructor(
    private val api: TideApi,
    private val prefs: PrefsManager
) {
    private val gson = Gson()
    /**
     * Dates are formatted in Asia/Shanghai regardless of the device zone. Cache keys, eviction and
     * the forecast start day all roll over at Shanghai midnight. SimpleDateFormat is not
     * thread-safe, so each use gets its own.
     */
    private val df get() = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("Asia/Shanghai") }
    /**
     * SupervisorJob keeps a failure in one launched job from cancelling the scope; the only job
     * launched on it here is the startup eviction.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 内存级缓存（进程存活期间有效）
    private val tideCache = ConcurrentHashMap<String, TideResponse>()
    private val sunmoonCache = ConcurrentHashMap<String, SunmoonResponse>()
    private val weatherNowCache = ConcurrentHashMap<String, WeatherNowResponse>()
    private val weatherHourlyCache = ConcurrentHashMap<String, WeatherHourlyResponse>()
    private val weatherDailyCache = ConcurrentHashMap<String, WeatherDailyResponse>()

    init {
        // Runs in the background at construction and touches only the stored JSON, not the maps,
        // so a fetch may still read an entry before the sweep removes it.
        scope.launch { evictStaleCache() }
    }

    suspend fun fetchTide(station: TideStation, dateStr: String): TideResponse? {
        // Coordinates go in unrounded via Double.toString, and the requested date comes last,
        // because eviction reads it back as the text after the final underscore.
        val cacheKey = "td_${station.latitude}_${station.longitude}_$dateStr"
        tideCache[cacheKey]?.let { return it }
        // If stored JSON exists but fails to parse, this returns null here without falling back to
        // the network.
        prefs.getCachedJson(cacheKey)?.let { json ->
            return runCatching { gson.fromJson(json, TideResponse::class.java) }.getOrNull()
                ?.also { tideCache[cacheKey] = it }
        }

        return withContext(Dispatchers.IO) {
            // A failed call returns null and stores nothing, so the next call tries the network
            // again.
            runCatching { api.fetchTide(station.latitude, station.longitude, dateStr) }.getOrNull()?.also {
                tideCache[cacheKey] = it
                prefs.setCachedJson(cacheKey, gson.toJson(it))
            }
        }
    }

    suspend fun fetchSunmoon(lat: Double, lon: Double, dateStr: String): SunmoonResponse? {
        // Sun and moon data live only in memory under an unprefixed key, so they are refetched
        // after a process restart and never seen by eviction.
        val cacheKey = "${lat}_${lon}_$dateStr"
        sunmoonCache[cacheKey]?.let { return it }
        return withContext(Dispatchers.IO) {
            runCatching { api.fetchSunmoon(lat, lon, dateStr) }.getOrNull()?.also {
                sunmoonCache[cacheKey] = it
            }
        }
    }

    suspend fun fetchWeatherNow(lat: Double, lon: Double): WeatherNowResponse? {
        // Two-decimal rounding makes nearby points share an entry, for example 22.5467 and 22.5512
        // both give 22.55; the Shanghai date keeps the entry until midnight there.
        val cacheKey = "wn_%.2f_%.2f_%s".format(lat, lon, df.format(Date()))
        weatherNowCache[cacheKey]?.let { return it }
        return withContext(Dispatchers.IO) {
            // Current weather is memory-only, so it is refetched after a restart.
            runCatching { api.fetchWeatherNow(lat, lon) }.getOrNull()?.also {
                weatherNowCache[cacheKey] = it
            }
        }
    }

    suspend fun fetchWeatherHourly(lat: Double, lon: Double): WeatherHourlyResponse? {
        val cal = Calendar.getInstance()
        // The hour suffix gives a new entry each hour; that hour comes from Calendar.getInstance()
        // in the device's default zone, while the date part is formatted in Shanghai time.
        val cacheKey = "wh_%.2f_%.2f_%s_%02d".format(lat, lon, df.format(cal.time), cal.get(Calendar.HOUR_OF_DAY))
        weatherHourlyCache[cacheKey]?.let { return it }
        prefs.getCachedJson(cacheKey)?.let { json ->
            return runCatching { gson.fromJson(json, WeatherHourlyResponse::class.java) }.getOrNull()
                ?.also { weatherHourlyCache[cacheKey] = it }
        }

        return withContext(Dispatchers.IO) {
            runCatching { api.fetchWeatherHourly(lat, lon) }.getOrNull()?.also {
                weatherHourlyCache[cacheKey] = it
                prefs.setCachedJson(cacheKey, gson.toJson(it))
            }
        }
    }

    suspend fun fetchWeatherDaily(lat: Double, lon: Double): WeatherDailyResponse? {
        val cacheKey = "wd_%.2f_%.2f_%s".format(lat, lon, df.format(Date()))
        weatherDailyCache[cacheKey]?.let { return it }
        prefs.getCachedJson(cacheKey)?.let { json ->
            return runCatching { gson.fromJson(json, WeatherDailyResponse::class.java) }.getOrNull()
                ?.also { weatherDailyCache[cacheKey] = it }
        }

        return withContext(Dispatchers.IO) {
            runCatching { api.fetchWeatherDaily(lat, lon) }.getOrNull()?.also {
                weatherDailyCache[cacheKey] = it
                prefs.setCachedJson(cacheKey, gson.toJson(it))
            }
        }
    }

    // Fishing score — network only, no cache
    suspend fun fetchFishingScore(lat: Double, lon: Double, dateStr: String): FishingScoreResponse? =
        withContext(Dispatchers.IO) {
            runCatching { api.fetchFishingScore(lat, lon, dateStr) }.getOrNull()
        }

    // Forecast — network only, starting from today
    suspend fun fetchForecast(station: TideStation, days: Int = 35): ForecastResponse? =
        withContext(Dispatchers.IO) {
            // The start date is recomputed on each call, so the window moves forward daily;
            // nothing is cached.
            runCatching { api.fetchForecast(station.latitude, station.longitude, df.format(Date()), days) }.getOrNull()
        }

    fun getCachedStations(): List<TideStation> {
        val json = prefs.cachedStationsJson
        // A blank value means nothing has been stored yet; malformed JSON or a null parse result
        // also yields an empty list.
        if (json.isBlank()) return emptyList()
        return runCatching {
            gson.fromJson<List<TideStation>>(json, object : TypeToken<List<TideStation>>() {}.type) ?: emptyList()
        }.getOrElse { emptyList() }
    }

    suspend fun fetchStations(): List<TideStation> =
        withContext(Dispatchers.IO) {
            runCatching {
                // Entries whose toStation() returns null are dropped.
                api.fetchStations().stations.mapNotNull { it.toStation() }
            }.getOrElse { emptyList() }.also { list ->
                if (list.isNotEmpty()) {
                    prefs.cachedStationsJson = gson.toJson(list)
                    prefs.stationsFetchedAt = System.currentTimeMillis()
                }
            }
        }

    fun getCachedPorts(): List<PortInfo> {
        val json = prefs.cachedPortsJson
        if (json.isBlank()) return emptyList()
        return runCatching {
            gson.fromJson<List<PortInfo>>(json, object : TypeToken<List<PortInfo>>() {}.type) ?: emptyList()
        }.getOrElse { emptyList() }
    }

    suspend fun fetchPorts(): List<PortInfo> =
        withContext(Dispatchers.IO) {
            // As with stations, a failed or empty fetch keeps the previously stored ports and
            // their timestamp.
            runCatching { api.fetchPorts().ports }.getOrElse { emptyList() }.also { list ->
                if (list.isNotEmpty()) {
                    prefs.cachedPortsJson = gson.toJson(list)
                    prefs.portsFetchedAt = System.currentTimeMillis()
                }
            }
        }


    /**
     * Returns the Result of the call unchanged; the description field is always sent empty.
     */
    suspend fun submitSpot(name: String, lat: Double, lon: Double) =
        withContext(Dispatchers.IO) { runCatching { api.submitSpot(mapOf("name" to name, "lat" to lat, "lon" to lon, "description" to "")) } }

    suspend fun fetchUserMarks() = withContext(Dispatchers.IO) { runCatching { api.fetchUserMarks().marks } }
    suspend fun syncUserMarks(marks: List<FishingMark>) =
        withContext(Dispatchers.IO) {
            // Each mark is sent as id, name and coordinates only, with the whole list under a
            // single marks key.
            val payload = marks.map { mapOf("id" to it.id, "name" to it.name, "lat" to it.latitude, "lon" to it.longitude) }
            runCatching { api.syncUserMarks(mapOf("marks" to payload)) }
        }

    suspend fun fetchFeedbackTickets() = withContext(Dispatchers.IO) { runCatching { api.fetchFeedbackTickets().tickets } }
    suspend fun submitFeedback(content: String, contact: String) = withContext(Dispatchers.IO) { runCatching { api.submitFeedback(mapOf("content" to content, "contact" to contact)) } }
    /**
     * map { } drops the response body and leaves a Result<Unit> that only reports success or
     * failure.
     */
    suspend fun sendFeedbackReply(ticketId: Int, content: String) = withContext(Dispatchers.IO) { runCatching { api.sendFeedbackReply(ticketId, mapOf("content" to content)) }.map { } }
    suspend fun fetchSatelliteDates(lat: Double, lon: Double) = withContext(Dispatchers.IO) { runCatching { api.fetchSatelliteDates(lat, lon).dates } }

    private fun evictStaleCache() {
        val today = df.format(Date())
        // The cutoff is three days before now, formatted in Shanghai time; tide keys dated before
        // it are removed, which keeps today and the three days before it.
        val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -3) }
        val cutoff = df.format(cal.time)

        val staleKeys = prefs.getAllCacheKeys().filter { key ->
            when {
                // Weather keys survive only if they contain today's Shanghai date, so earlier
                // hourly and daily JSON is deleted on the first launch after midnight there.
                key.startsWith("wh_") || key.startsWith("wd_") || key.startsWith("wn_") ->
                    !key.contains(today)
                key.startsWith("td_") -> {
                    val datePart = key.substringAfterLast("_")
                    // yyyy-MM-dd strings sort in date order as plain text; the length check skips
                    // keys whose last segment is not a ten-character date.
                    datePart.length == 10 && datePart < cutoff
                }
                else -> false
            }
        }
        staleKeys.forEach { prefs.removeCachedJson(it) }
    }

    /**
     * Reads a per-station coordinate held in PrefsManager, with no network call and no caching
     * here.
     */
    fun getWindCoord(stationId: String): Pair<Double, Double>? {
        return prefs.getWindCoord(stationId)
    }

    fun saveWindCoord(stationId: String, lat: Double, lon: Double) {
        prefs.saveWindCoord(stationId, lat, lon)
    }
}
