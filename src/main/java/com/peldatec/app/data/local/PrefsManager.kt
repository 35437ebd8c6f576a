/*
 * Keeps user session data, favorites, fishing marks, station names, caches and flags in one
 * private SharedPreferences file. Getters read the stored values, and setters write them with
 * asynchronous apply(). VIP status and favorite IDs are also copied into StateFlows that start
 * from the stored values, so collectors only see changes written through the isVipUser or
 * favoriteIds setters. Favorites are read from memory after one load at construction, which also
 * converts an older comma-separated key to JSON. mark401 bumps a counter flow for each
 * unauthorized response, and clearAuth resets the session fields through their own setters, which
 * also resets the VIP flow.
 */
package com.peldatec.app.data.local

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.peldatec.app.data.model.FishingMark
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Singleton
class PrefsManager @Inject constructor(@ApplicationContext ctx: Context) {

    private val prefs = ctx.getSharedPreferences("tide_prefs", Context.MODE_PRIVATE)
    /**
     * One Gson instance serves every property stored as JSON.
     */
    private val gson  = Gson()

    // ── Reactive VIP state — updated whenever isVipUser is written ────────────
    private val _isVipFlow = MutableStateFlow(prefs.getBoolean("is_vip", false))
    val isVipFlow: StateFlow<Boolean> = _isVipFlow.asStateFlow()

    // ── Reactive favorites — updated whenever favoriteIds is written ──────────
    private val _favoriteIdsFlow = MutableStateFlow(loadFavoriteIds())
    /**
     * Property initializers run top to bottom, so prefs and gson must be declared above this line
     * because loadFavoriteIds needs them. After this, the favoriteIds getter never rereads
     * preferences, so a write to the key that skips the setter goes unseen.
     */
    val favoriteIdsFlow: StateFlow<List<String>> = _favoriteIdsFlow.asStateFlow()

    // ── 401 signal — incremented on each mark401() call ───────────────────────
    private val _unauthorizedSignal = MutableStateFlow(0)
    /**
     * StateFlow does not emit a value equal to the current one, so a counter is used instead of a
     * boolean. Each mark401 call then emits a new value, such as 0, then 1, then 2.
     */
    val unauthorizedSignal: StateFlow<Int> = _unauthorizedSignal.asStateFlow()

    // ── Auth ──────────────────────────────────────────────────────────────────
    var token: String?
        get()      = prefs.getString("auth_token", null)
        set(v)     { if (v != null) prefs.edit().putString("auth_token", v).apply()
                     else prefs.edit().remove("auth_token").apply() }

    /**
     * The getter reads preferences directly, while isVipFlow holds the last value set here. Both
     * start from the same "is_vip" key.
     */
    var isVipUser: Boolean
        get()      = prefs.getBoolean("is_vip", false)
        set(v) {
            prefs.edit().putBoolean("is_vip", v).apply()
            _isVipFlow.value = v   // notify all collectors immediately
        }

    var vipExpiry: String?
        get()      = prefs.getString("vip_expiry", null)
        set(v)     { if (v != null) prefs.edit().putString("vip_expiry", v).apply()
                     else prefs.edit().remove("vip_expiry").apply() }

    var nickname: String
        get()      = prefs.getString("nickname", "") ?: ""
        set(v)     { prefs.edit().putString("nickname", v).apply() }

    /**
     * Returns 0 when no user is stored, and clearAuth writes 0 back.
     */
    var userId: Int
        get()      = prefs.getInt("user_id", 0)
        set(v)     { prefs.edit().putInt("user_id", v).apply() }

    var userPhone: String?
        get()      = prefs.getString("user_phone", null)
        set(v)     { if (v != null) prefs.edit().putString("user_phone", v).apply()
                     else prefs.edit().remove("user_phone").apply() }

    // ── Favorites ─────────────────────────────────────────────────────────────
    var favoriteIds: List<String>
        get()      = _favoriteIdsFlow.value
        set(v) {
            // apply writes to disk in the background while the flow updates at once. The legacy
            // CSV key is not touched here.
            prefs.edit().putString("favorite_ids_json", gson.toJson(v)).apply()
            _favoriteIdsFlow.value = v  // notify collectors
        }

    private fun loadFavoriteIds(): List<String> {
        val json = prefs.getString("favorite_ids_json", null)
        // A missing or blank JSON value falls through to the CSV migration. Malformed JSON or a
        // JSON null gives an empty list and leaves the stored value as it is.
        if (!json.isNullOrBlank()) {
            return runCatching {
                gson.fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type) ?: emptyList()
            }.getOrElse { emptyList() }
        }
        // legacy CSV migration
        val csv = prefs.getString("favorite_ids", "") ?: ""
        // For example, "a,,b," splits into a, "", b, "" and is filtered down to [a, b].
        val parsed = if (csv.isBlank()) emptyList() else csv.split(",").filter { it.isNotBlank() }
        // The migration only writes when something was parsed, so a blank legacy value leaves both
        // keys unchanged.
        if (parsed.isNotEmpty()) {
            // migrate to JSON and remove old CSV key
            prefs.edit().putString("favorite_ids_json", gson.toJson(parsed)).remove("favorite_ids").apply()
        }
        return parsed
    }

    // ── Fishing marks ─────────────────────────────────────────────────────────
    var fishingMarks: List<FishingMark>
        get() {
            // The "[]" default makes a missing key parse as an empty list. Every read deserializes
            // again. Unlike loadFavoriteIds, malformed JSON is not caught here, so the exception
            // reaches the caller.
            val json = prefs.getString("fishing_marks", "[]") ?: "[]"
            return gson.fromJson(json, object : TypeToken<List<FishingMark>>() {}.type) ?: emptyList()
        }
        set(v) { prefs.edit().putString("fishing_marks", gson.toJson(v)).apply() }

    // ── Custom station names ──────────────────────────────────────────────────
    fun setCustomName(stationId: String, name: String) {
        // A blank name removes the key, so getCustomName returns null for it. Other names are
        // trimmed, so "  Pier 3 " is stored as "Pier 3".
        if (name.isBlank()) prefs.edit().remove("customName_$stationId").apply()
        else prefs.edit().putString("customName_$stationId", name.trim()).apply()
    }

    fun getCustomName(stationId: String): String? = prefs.getString("customName_$stationId", null)

    /**
     * Scans every stored entry and keeps only String values under the prefix. For example, the key
     * "customName_7" with the value "Dock" gives "7" to "Dock".
     */
    fun getAllCustomNames(): Map<String, String> {
        return prefs.all.entries
            .filter { it.key.startsWith("customName_") && it.value is String }
            .associate { it.key.removePrefix("customName_") to (it.value as String) }
    }

    // ── App settings ──────────────────────────────────────────────────────────
    var largeFontEnabled: Boolean
        get()      = prefs.getBoolean("large_font", true)
        set(v)     { prefs.edit().putBoolean("large_font", v).apply() }

    var privacyConsented: Boolean
        get()      = prefs.getBoolean("privacy_consented", false)
        set(v)     { prefs.edit().putBoolean("privacy_consented", v).apply() }

    /**
     * Defaults to false, so a fresh install reads as not yet sent.
     */
    var trackInstallSent: Boolean
        get()      = prefs.getBoolean("track_install_sent", false)
        set(v)     { prefs.edit().putBoolean("track_install_sent", v).apply() }

    // ── Stations cache ────────────────────────────────────────────────────────
    var cachedStationsJson: String
        get()      = prefs.getString("cachedStationsJSON", "") ?: ""
        set(v)     { prefs.edit().putString("cachedStationsJSON", v).apply() }

    /**
     * Returns 0L when no fetch time has been stored.
     */
    var stationsFetchedAt: Long
        get()      = prefs.getLong("stationsFetchedAt", 0L)
        set(v)     { prefs.edit().putLong("stationsFetchedAt", v).apply() }

    var cachedPortsJson: String
        get()      = prefs.getString("cachedPortsJSON", "") ?: ""
        set(v)     { prefs.edit().putString("cachedPortsJSON", v).apply() }

    var portsFetchedAt: Long
        get()      = prefs.getLong("portsFetchedAt", 0L)
        set(v)     { prefs.edit().putLong("portsFetchedAt", v).apply() }

    // ── Saved wind coordinates per station ────────────────────────────────────
    fun saveWindCoord(stationId: String, lat: Double, lon: Double) {
        // Both coordinates are stored as strings under two keys in one edit, so they are applied
        // together.
        prefs.edit()
            .putString("windCoord_${stationId}_lat", lat.toString())
            .putString("windCoord_${stationId}_lon", lon.toString())
            .apply()
    }

    fun getWindCoord(stationId: String): Pair<Double, Double>? {
        // Returns null if either half is missing or will not parse as a number.
        val lat = prefs.getString("windCoord_${stationId}_lat", null)?.toDoubleOrNull() ?: return null
        val lon = prefs.getString("windCoord_${stationId}_lon", null)?.toDoubleOrNull() ?: return null
        return Pair(lat, lon)
    }

    // ── Pending satellite station IDs (stored as CSV) ─────────────────────────
    var pendingStations: List<String>
        get() {
            // A missing or blank value means no pending stations. Otherwise the split is not
            // filtered, so "a,,b" keeps an empty entry, and an ID containing a comma would be
            // split apart.
            val raw = prefs.getString("pending_satellite_stations", "") ?: ""
            return if (raw.isBlank()) emptyList() else raw.split(",")
        }
        set(v) { prefs.edit().putString("pending_satellite_stations", v.joinToString(",")).apply() }

    // ── IDs of satellite stations the user has deleted ────────────────────────
    var userDeletedSatelliteIds: Set<String>
        get() {
            val json = prefs.getString("user_deleted_satellite_ids", "[]") ?: "[]"
            // Stored as a JSON array. Turning it into a set collapses duplicates, and the setter
            // writes the set back as a list.
            return (gson.fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type) ?: emptyList()).toSet()
        }
        set(v) { prefs.edit().putString("user_deleted_satellite_ids", gson.toJson(v.toList())).apply() }

    // ── Satellite station metadata, stored as "lat,lon,name" ──────────────────
    fun saveSatelliteStationInfo(stationId: String, lat: Double, lon: Double, name: String) {
        // The name goes last so that it can contain commas itself.
        prefs.edit().putString("sat_info_$stationId", "$lat,$lon,$name").apply()
    }

    fun getSatelliteStationInfo(stationId: String): Triple<Double, Double, String>? {
        val raw = prefs.getString("sat_info_$stationId", null) ?: return null
        // limit = 3 keeps any commas inside the name. For example, "22.5,114.1,North, Bay" gives
        // 22.5, 114.1 and "North, Bay".
        val parts = raw.split(",", limit = 3)
        if (parts.size < 3) return null
        // A latitude or longitude that is not a number returns null instead of throwing.
        return Triple(parts[0].toDoubleOrNull() ?: return null, parts[1].toDoubleOrNull() ?: return null, parts[2])
    }

    // ── Aliyun SDK Secret (cached) ────────────────────────────────────────────
    var aliyunSdkSecret: String
        get()      = prefs.getString("aliyun_sdk_secret", "") ?: ""
        set(v)     { prefs.edit().putString("aliyun_sdk_secret", v).apply() }

    /**
     * Defaults to 0L when nothing has been stored. It is paired with the value above.
     */
    var aliyunSdkSecretFetchedAt: Long
        get()      = prefs.getLong("aliyun_sdk_secret_fetched_at", 0L)
        set(v)     { prefs.edit().putLong("aliyun_sdk_secret_fetched_at", v).apply() }

    // ── Bump 401 signal ───────────────────────────────────────────────────────
    fun mark401() { _unauthorizedSignal.value++ }

    // ── Auth clear (logout) ───────────────────────────────────────────────────
    fun clearAuth() {
        // Each assignment goes through its setter, so null values remove their keys and isVipUser
        // also pushes false to isVipFlow. Favorites, marks, settings and caches are kept.
        token     = null
        isVipUser = false
        vipExpiry = null
        nickname  = ""
        userId    = 0
        userPhone = null
    }

    // ── Generic per-key JSON cache (SharedPreferences) ────────────────────────
    // Stores arbitrary JSON payloads under "cache_<key>".
    fun setCachedJson(key: String, json: String) {
        // The key is appended to "cache_" without escaping, so getAllCacheKeys returns it exactly
        // as given.
        prefs.edit().putString("cache_$key", json).apply()
    }

    fun getCachedJson(key: String): String? = prefs.getString("cache_$key", null)

    fun removeCachedJson(key: String) {
        // Removing a key that was never set changes nothing.
        prefs.edit().remove("cache_$key").apply()
    }

    /** Returns all "cache_*" keys (without prefix). */
    fun getAllCacheKeys(): List<String> =
        prefs.all.keys.filter { it.startsWith("cache_") }.map { it.removePrefix("cache_") }
}
