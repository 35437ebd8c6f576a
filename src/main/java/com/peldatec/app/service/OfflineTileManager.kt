/*
 * Downloads satellite tiles for stations into app storage and publishes what is on disk. A public
 * enqueue call starts one job per station on the IO scope, and `downloadStation` then works
 * through each date in turn. For each date it fetches a 3×3 block of tiles under a shared
 * six-permit semaphore, drops dark days, and writes `meta.json`, which `loadAllMeta` turns into
 * `downloadedStations`. The pending list and the deleted-id set in prefs link the calls: pending
 * stations are resumed when the class is built, and deleted ids block auto downloads and stop a
 * finishing job from writing meta.
 */
package com.peldatec.app.service

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import com.google.gson.Gson
import com.peldatec.app.data.local.PrefsManager
import com.peldatec.app.data.model.OfflineStationMeta
import com.peldatec.app.data.remote.TideApi
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * 卫星图离线下载：
 *
 * - 先获取站点可用日期列表
 * - 对每个日期下载站点中心周围 3×3 的 14 级图片
 * - 并发 6，单张失败静默跳过，不停止整体
 * - 中心图过暗（平均亮度 < 10）的日期视为不可用
 */
@Singleton
class OfflineTileManager @Inject constructor(
    @ApplicationContext private val ctx: Context,
    private val api: TideApi,
    private val prefs: PrefsManager
) {
    /**
     * SupervisorJob keeps the scope usable after one station's job fails, so later enqueues can
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson  = Gson()

    /**
     * The getter recreates the folder on every access, so a folder removed by clearAll comes back
     * on the next use.
     */
    private val rootDir: File
        get() = File(ctx.filesDir, "SatelliteTiles").also { it.mkdirs() }

    // ── State ──────────────────────────────────────────────────────────────

    private val _downloadedStations = MutableStateFlow<List<OfflineStationMeta>>(emptyList())
    /**
     * Sorted newest `downloadedAt` first; ids in the deleted set are left out even if their meta
     * file is still on disk.
     */
    val downloadedStations: StateFlow<List<OfflineStationMeta>> = _downloadedStations.asStateFlow()

    /**
     * Maps a station id to the fraction of tiles attempted, from 0 to 1; the entry is removed when
     * the download finishes or the station is deleted.
     */
    private val _downloadProgress = MutableStateFlow<Map<String, Float>>(emptyMap())
    val downloadProgress: StateFlow<Map<String, Float>> = _downloadProgress.asStateFlow()

    /**
     * Holds the latest job per station; finished jobs stay in the map until deleteStation or
     * clearAll, which is why enqueueInternal also checks `isActive`.
     */
    private val activeJobs: MutableMap<String, Job> = mutableMapOf()

    /** 并发下载信号量，最多 6 个同时下载。 */
    private val semaphore = Semaphore(6)
    /**
     * The zoom is part of every tile file name, so tiles saved under another zoom would not be
     * found.
     */
    private val zoom = 14

    init {
        loadAllMeta()
        // Must run after loadAllMeta: a station with loaded meta resumes from it, any other from
        // the station info saved when its download began.
        resumePendingDownloads()
    }

    // ── Public API ──────────────────────────────────────────────────────────

    /**
     * 自动下载：仅在用户未删除过该站点、且该站点没有任何已下载日期时才执行。
     */
    fun autoDownload(stationId: String, lat: Double, lon: Double, name: String) {
        if (prefs.userDeletedSatelliteIds.contains(stationId)) return
        // A station whose meta has an empty date list is downloaded again.
        val hasAny = _downloadedStations.value.any { it.stationId == stationId && it.dates.isNotEmpty() }
        if (hasAny) return
        enqueueInternal(stationId, lat, lon, name)
    }

    /**
     * 手动下载：将站点从已删除列表中移除后加入下载队列。
     */
    fun enqueueDownload(stationId: String, lat: Double, lon: Double, name: String) {
        // Clearing the deleted mark first stops the check at the end of downloadStation from
        // throwing the new result away.
        prefs.userDeletedSatelliteIds = prefs.userDeletedSatelliteIds - stationId
        enqueueInternal(stationId, lat, lon, name)
    }

    fun deleteStation(stationId: String) {
        // The job's catch ignores cancellation, so the pending entry is removed explicitly below.
        activeJobs[stationId]?.cancel()
        activeJobs.remove(stationId)
        // Marking the station deleted also covers a job that gets past its last tile before the
        // cancel lands: it then skips writing meta.
        prefs.userDeletedSatelliteIds = prefs.userDeletedSatelliteIds + stationId
        removePending(stationId)
        _downloadedStations.value = _downloadedStations.value.filter { it.stationId != stationId }
        removeProgress(stationId)
        val dir = stationDir(stationId)
        dir.deleteRecursively()
        // `stationDir` recreates the folder before deletion, so a second pass clears anything the
        // first one left.
        if (dir.exists()) { dir.listFiles()?.forEach { it.deleteRecursively() }; dir.delete() }
    }

    /**
     * The deleted-id set is kept, so stations the user removed stay blocked from autoDownload.
     */
    fun clearAll() {
        activeJobs.values.forEach { it.cancel() }
        activeJobs.clear()
        rootDir.deleteRecursively()
        _downloadedStations.value = emptyList()
        _downloadProgress.value   = emptyMap()
        prefs.pendingStations     = emptyList()
    }

    // ── Tile file helpers ───────────────────────────────────────────────────

    fun localTileFile(stationId: String, date: String, x: Int, y: Int): File =
        File(stationDir(stationId), "$date/${zoom}_${x}_${y}.jpg")

    fun centerTile(lat: Double, lon: Double): Pair<Int, Int> =
        latLonToTile(lat, lon, zoom)

    /** 扫描磁盘，返回每个 stationId 目录的实际大小（bytes）。 */
    fun scanDisk(): Map<String, Long> {
        // Sizes include `meta.json`; loose files directly under the root are ignored.
        return rootDir.listFiles()?.filter { it.isDirectory }?.associate { dir ->
            dir.name to dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        } ?: emptyMap()
    }

    // ── Private ─────────────────────────────────────────────────────────────

    private fun enqueueInternal(stationId: String, lat: Double, lon: Double, name: String) {
        val job = activeJobs[stationId]
        // While a job is running, a repeated enqueue is a no-op even if it passes other
        // coordinates.
        if (job != null && job.isActive) return
        // The station is recorded as pending before launch, so a download cut short by process
        // death resumes on the next start.
        addPending(stationId)
        val newJob = scope.launch {
            try {
                downloadStation(stationId, lat, lon, name)
            } catch (e: Throwable) {
                // A non-cancel failure drops the pending entry, so that station is not retried
                // automatically.
                if (e !is CancellationException) {
                    removePending(stationId)
                }
            }
        }
        activeJobs[stationId] = newJob
    }

    private suspend fun downloadStation(stationId: String, lat: Double, lon: Double, name: String) {
        // 保存站点信息
        prefs.saveSatelliteStationInfo(stationId, lat, lon, name)
        val metaResp = runCatching { api.fetchSatelliteDates(lat, lon) }.getOrNull()
        // A failed or null date fetch leaves the station pending for the next start; an empty list
        // ends it for good.
        val dates = metaResp?.dates ?: return
        if (dates.isEmpty()) { removePending(stationId); return }

        val dir = stationDir(stationId)
        // For example, 5 dates give 45 tiles, and each finished tile adds 1/45 to progress.
        val totalToDownload = dates.size * 9  // 3x3 grid
        val done = AtomicInteger(0)
        val totalBytes = AtomicLong(0L)
        val availableDates = mutableListOf<String>()

        for (date in dates) {
            val (cx, cy) = latLonToTile(lat, lon, zoom)
            // The outer loop is dx and the inner loop dy, giving 9 tiles from (cx-1, cy-1) to
            // (cx+1, cy+1).
            val items = (-1..1).flatMap { dx ->
                (-1..1).map { dy ->
                    val tx = cx + dx; val ty = cy + dy
                    Triple(tx, ty, File(dir, "$date/${zoom}_${tx}_${ty}.jpg"))
                }
            }

            // All 9 tiles of a date must finish before its brightness check. Dates run one after
            // another, and the semaphore is shared across all stations.
            coroutineScope {
                items.map { (tx, ty, file) ->
                    async {
                        semaphore.acquire()
                        try {
                            // A tile already on disk is not fetched again, only counted, which is
                            // what lets a resumed download skip finished work.
                            if (file.exists()) {
                                totalBytes.addAndGet(file.length())
                            } else {
                                val sz = runCatching {
                                    // A null body writes no file and counts 0 bytes; otherwise the
                                    // result is the number of bytes copied.
                                    api.fetchSatelliteTile(date, tx, ty).body()?.let {
                                        file.parentFile?.mkdirs()
                                        it.byteStream().use { inp -> file.outputStream().use { out -> inp.copyTo(out) } }
                                    } ?: 0L
                                }.onFailure {
                                    // A partly written tile would count as done on a rerun, so it
                                    // goes; a cancellation (the station deleted) stops the task.
                                    file.delete()
                                    if (it is CancellationException) throw it
                                }.getOrDefault(0L)
                                if (sz > 0L) totalBytes.addAndGet(sz)
                            }
                        } finally { semaphore.release() }
                        // Runs after the permit is released and also for failed tiles, so progress
                        // reaches 1.0 once every tile has been attempted.
                        updateProgress(stationId, done.incrementAndGet().toFloat() / totalToDownload)
                    }
                }.awaitAll()
            }

            val centerFile = File(dir, "$date/${zoom}_${cx}_${cy}.jpg")
            // A missing or undecodable center tile counts the day as usable.
            val isValidDay = if (centerFile.exists()) {
                val bmp = BitmapFactory.decodeFile(centerFile.absolutePath)
                if (bmp != null) {
                    // Samples the first 100 pixels in row order, which is part of the top row on a
                    // wide tile. For example, if every sample is (12, 9, 6), each pixel averages
                    // 9, the day average is 9, and the day is dropped.
                    val totalSamples = minOf(100, bmp.width * bmp.height)
                    val avgBrightness = (0 until totalSamples).map { i ->
                        bmp.getPixel(i % bmp.width, i / bmp.width)
                    }.let { pixels -> pixels.sumOf { (Color.red(it) + Color.green(it) + Color.blue(it)) / 3 } / pixels.size.toDouble() }
                    bmp.recycle()
                    !(avgBrightness < 10.0)
                } else true
            } else true

            // Tiles of a dropped day stay on disk and in `totalBytes`; the day is only left out of
            // the date list.
            if (isValidDay) availableDates.add(date)
        }

        if (stationId in prefs.userDeletedSatelliteIds) {
            removePending(stationId)
            removeProgress(stationId)
            return
        }
        // Dates are sorted in descending string order.
        val meta = OfflineStationMeta(
            stationId, name, lat, lon, System.currentTimeMillis(), totalBytes.get(), availableDates.sortedDescending()
        )
        // Meta is written last, so its presence marks a completed download for loadAllMeta.
        File(dir, "meta.json").writeText(gson.toJson(meta))
        removePending(stationId)
        loadAllMeta()
        removeProgress(stationId)
    }

    private fun loadAllMeta() {
        val deleted = prefs.userDeletedSatelliteIds
        // A folder whose meta is missing or unreadable is skipped without error.
        _downloadedStations.value = rootDir.listFiles()
            ?.filter { it.isDirectory }
            ?.mapNotNull { dir ->
                runCatching { gson.fromJson(File(dir, "meta.json").readText(), OfflineStationMeta::class.java) }.getOrNull()
            }
            ?.filter { it.stationId !in deleted }
            ?.sortedByDescending { it.downloadedAt }
            ?: emptyList()
    }

    private fun resumePendingDownloads() {
        val pending = prefs.pendingStations
        val all = _downloadedStations.value
        pending.forEach { id ->
            val meta = all.find { it.stationId == id }
            // If neither meta nor saved info exists, the id stays pending but no job starts.
            if (meta != null) enqueueInternal(meta.stationId, meta.lat, meta.lon, meta.stationName)
            else prefs.getSatelliteStationInfo(id)?.let { (lat, lon, name) -> enqueueInternal(id, lat, lon, name) }
        }
    }

    private fun stationDir(id: String) = File(rootDir, id).also { it.mkdirs() }

    private fun updateProgress(id: String, p: Float) {
        // `update` retries on conflict, so concurrent tile coroutines don't lose each other's
        // progress values.
        _downloadProgress.update { it + (id to p) }
    }

    private fun removeProgress(id: String) {
        _downloadProgress.update { it - id }
    }

    /**
     * The read-modify-write of the prefs list is serialized on this instance, and `distinct` keeps
     * ids unique.
     */
    @Synchronized private fun addPending(id: String) {
        prefs.pendingStations = (prefs.pendingStations + id).distinct()
    }

    @Synchronized private fun removePending(id: String) {
        prefs.pendingStations = prefs.pendingStations.filter { it != id }
    }

    /**
     * Converts coordinates to Web Mercator tile indices. For example, lat 0 and lon 0 at zoom 14
     * give n = 16384, x = 8192 and y = (1 − ln 1 / π) / 2 × 16384 = 8192. `toInt` truncates toward
     * zero.
     */
    private fun latLonToTile(lat: Double, lon: Double, zoom: Int): Pair<Int, Int> {
        val n        = (1 shl zoom).toDouble()
        val latRad   = Math.toRadians(lat)
        val tileY = ((1.0 - ln(tan(latRad) + 1.0 / cos(latRad)) / Math.PI) / 2.0 * n).toInt()
        return Pair(((lon + 180.0) / 360.0 * n).toInt(), tileY)
    }
}
