/*
 * Decodes cached tile images from local files into a Compose snapshot map that the UI can observe,
 * using OfflineTileManager for the center tile and file paths.
 */
package com.peldatec.app.ui.satellite

import android.graphics.BitmapFactory
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.peldatec.app.service.OfflineTileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Loads the 3x3 block of cached tiles around the center tile, keyed by offset from the center.
internal suspend fun loadCenterTiles(
    tileManager: OfflineTileManager, lat: Double, lon: Double, stationId: String, date: String,
    bitmaps: SnapshotStateMap<Pair<Int, Int>, ImageBitmap>,
) {
    val (cx, cy) = tileManager.centerTile(lat, lon)
    for (dx in -1..1) for (dy in -1..1) {
        val tileFile = tileManager.localTileFile(stationId, date, cx + dx, cy + dy)
        // A missing or undecodable file gives null and is skipped, so any bitmap already stored
        // for that offset stays.
        val bitmap = if (tileFile.exists()) BitmapFactory.decodeFile(tileFile.absolutePath)?.asImageBitmap() else null
        // Writes to the map on the main thread, while decoding stays on the caller's dispatcher;
        // tile (cx+1, cy-1) is stored under key (1, -1).
        if (bitmap != null) withContext(Dispatchers.Main) { bitmaps[dx to dy] = bitmap }
    }
}
