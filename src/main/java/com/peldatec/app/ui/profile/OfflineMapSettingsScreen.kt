/*
 * Settings screen for offline map tiles, drawn as grouped cards in a scrolling column under a
 * fixed header bar. It collects four flows from the view model: downloaded stations and download
 * progress from its tile manager, plus deleted ids and a per-station disk map. It keeps no state
 * of its own. Every button only calls a view model method (delete, redownload, scan, clear), so
 * the screen changes only when one of those flows emits. Shared heading and card helpers give
 * every group the same look, and every dp and sp value is multiplied by the LocalWeatherScale
 * factor.
 */
package com.peldatec.app.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.peldatec.app.data.model.OfflineStationMeta
import com.peldatec.app.ui.components.SfIconChevronLeft
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideBlue
import com.peldatec.app.ui.theme.TideRed
import com.peldatec.app.ui.theme.TideSeparator
import com.peldatec.app.ui.theme.TideTextSecondary

/**
 * Offline satellite tiles: downloads in progress, the downloaded stations (delete), the stations the
 * user deleted (re-download), a disk scan and clearing everything.
 */
@Composable
fun OfflineMapSettingsScreen(
    onBack: () -> Unit,
    vm: OfflineMapSettingsViewModel = hiltViewModel()
) {
    // s is the scale factor for the whole screen; 16.dp * s and (s * 16).dp give the same size,
    // and both forms appear below.
    val s = LocalWeatherScale.current
    // collectAsState subscribes for as long as this composable is in the composition, so each new
    // value emitted by these flows recomposes the screen.
    val downloadedStations by vm.tileManager.downloadedStations.collectAsState()
    val downloadProgress by vm.tileManager.downloadProgress.collectAsState()
    val deletedIds by vm.deletedIds.collectAsState()
    val diskMap by vm.diskMap.collectAsState()

    // The header Box sits outside the scrolling Column below it, so the back button and title stay
    // fixed while the cards scroll.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF2F2F7))
    ) {
        // ── 导航栏 ──
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFFAFAFA))
                .statusBarsPadding()
                .height(52.dp * s)
        ) {
            // The back button only invokes onBack; navigation is left to the caller.
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart).padding(start = 4.dp * s)) {
                SfIconChevronLeft(TideBlue, Modifier.size(18.dp * s), 18.dp * s)
            }
            // The title is centred in the full-width Box, not in the space beside the back button,
            // so it stays centred on screen.
            Text(
                text = "离线地图",
                modifier = Modifier.align(Alignment.Center),
                fontSize = (17f * s).sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // Only this inner Column scrolls; fillMaxSize gives it the space left under the header.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            // ── 下载中 ──
            if (downloadProgress.isNotEmpty()) {
                SectionTitle("下载中", s)
                // The downloaded list is passed in so a download whose station already has
                // metadata shows its name; otherwise the raw id is shown.
                SectionCard(s) { DownloadProgressContent(downloadProgress, s, downloadedStations) }
            }

            // ── 已下载 ──
            SectionTitle("已下载", s)
            SectionCard(s) {
                // The placeholder and the loop below both run; on an empty list the loop draws
                // nothing, so only the placeholder shows.
                if (downloadedStations.isEmpty()) {
                    Text(
                        "暂无离线地图",
                        modifier = Modifier.padding(horizontal = 16.dp * s, vertical = 14.dp * s),
                        color = TideTextSecondary,
                        fontSize = (14f * s).sp
                    )
                }
                downloadedStations.forEachIndexed { index, station ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp * s, end = 4.dp * s, top = 6.dp * s, bottom = 6.dp * s),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) makes the name column take the leftover width, which pushes
                        // the delete button to the row's end.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(station.stationName, fontSize = (15f * s).sp)
                            // The day count is the size of the station's dates list, and the size
                            // comes from totalBytes via formatMb.
                            Text(
                                "${station.dates.size} 天 · ${formatMb(station.totalBytes)}",
                                color = TideTextSecondary,
                                fontSize = (12f * s).sp
                            )
                        }
                        // Deleting only calls the view model; the row goes away when
                        // downloadedStations emits a list without this station.
                        IconButton(onClick = { vm.deleteStation(station.stationId) }) { DeleteIconContent(s) }
                    }
                    // A divider is drawn only between rows, so the last row has none.
                    if (index < downloadedStations.size - 1) {
                        HorizontalDivider(modifier = Modifier.padding(start = 16.dp * s), color = TideSeparator)
                    }
                }
            }

            // ── 已删除 ──
            if (deletedIds.isNotEmpty()) {
                SectionTitle("已删除", s)
                SectionCard(s) {
                    // Each deleted entry is destructured as an (id, name) pair; the disk section
                    // below reads the same pairs through first and second.
                    deletedIds.forEachIndexed { index, (stationId, name) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 16.dp * s, end = 4.dp * s),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(name, modifier = Modifier.weight(1f), fontSize = (15f * s).sp)
                            // Redownload passes only the station id; any later progress appears
                            // through the downloadProgress flow.
                            TextButton(onClick = { vm.redownload(stationId) }) { RedownloadLabelContent(s) }
                        }
                        if (index < deletedIds.size - 1) {
                            HorizontalDivider(modifier = Modifier.padding(start = 16.dp * s), color = TideSeparator)
                        }
                    }
                }
            }

            // ── 磁盘 ──
            SectionTitle("磁盘", s)
            SectionCard(s) {
                // The label falls back in order: the downloaded station's name, then the deleted
                // entry's name, then the raw station id.
                diskMap.forEach { (stationId, bytes) ->
                    val name = downloadedStations.find { it.stationId == stationId }?.stationName
                        ?: deletedIds.find { it.first == stationId }?.second
                        ?: stationId
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp * s, vertical = 10.dp * s),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        Text(name, fontSize = (14f * s).sp)
                        Text(formatMb(bytes), color = TideTextSecondary, fontSize = (14f * s).sp)
                    }
                    // Unlike the other lists, every disk row is followed by a divider, including
                    // the last, which separates it from the button row; with an empty disk map
                    // only the buttons show.
                    HorizontalDivider(modifier = Modifier.padding(start = 16.dp * s), color = TideSeparator)
                }
                // The weighted Spacer pushes Scan to the left edge and Clear All to the right.
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp * s)) {
                    TextButton(onClick = { vm.scanDisk() }) { ScanDiskLabelContent(s) }
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = { vm.clearAll() }) {
                        Text("全部清空", color = TideRed, fontSize = (14f * s).sp)
                    }
                }
            }

            // Bottom spacing so the last card is not flush with the end of the scroll area.
            Spacer(Modifier.height(32.dp * s))
        }
    }
}

/**
 * The 32dp start padding equals the card's 16dp outer margin plus the rows' 16dp inner padding, so
 * titles line up with the row text inside the cards.
 */
@Composable
private fun SectionTitle(title: String, s: Float) {
    Text(
        title,
        modifier = Modifier.padding(start = 32.dp * s, end = 16.dp * s, top = 22.dp * s, bottom = 6.dp * s),
        color = Color(0xFF6D6D72),
        fontSize = (13f * s).sp
    )
}

@Composable
private fun SectionCard(s: Float, content: @Composable ColumnScope.() -> Unit) {
    // Zero elevation and a white container make each card a flat white panel on the light grey
    // page background.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp * s),
        shape = RoundedCornerShape(12.dp * s),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        content = content
    )
}

/**
 * Converts with binary units in Float and keeps one decimal: 1,572,864 bytes becomes 1.5 MB.
 * String.format with no locale uses the device default, so the decimal separator may be a comma.
 */
private fun formatMb(bytes: Long) = "%.1f MB".format(bytes / 1024f / 1024f)

/**
 * Renders one block per download in the map's iteration order, so an empty map renders nothing.
 * Every size is multiplied by scale.
 */
@Composable
private fun ColumnScope.DownloadProgressContent(
    downloadProgress: Map<String, Float>,
    scale: Float,
    downloadedStations: List<OfflineStationMeta>
) {
    downloadProgress.entries.forEachIndexed { index, (stationId, progress) ->
        // Show the station's name when it is known, otherwise its id
        val station = downloadedStations.find { it.stationId == stationId }
        val stationName = station?.stationName ?: stationId

        // The padding and spacing match the 16dp and 6dp values used in the other sections, here
        // written as (scale * n).dp.
        Column(
            modifier = Modifier.padding(horizontal = (scale * 16).dp, vertical = (scale * 12).dp),
            verticalArrangement = Arrangement.spacedBy((scale * 6).dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Text(stationName, fontSize = (scale * 14).sp)
                // Progress is treated as a 0–1 fraction, and toInt truncates rather than rounds,
                // so 0.999 shows 99%.
                Text(
                    "${(progress * 100).toInt()}%",
                    color = TideTextSecondary,
                    fontSize = (scale * 12).sp
                )
            }
            // The corner radius is half the bar height, so at scale 1 a 4dp bar gets fully rounded
            // 2dp ends.
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height((scale * 4).dp)
                    .clip(RoundedCornerShape((scale * 2).dp)),
                color = TideBlue,
                trackColor = TideBlue.copy(alpha = 0.15f)
            )
        }
        // Dividers go only between blocks. With three entries, indices 0 and 1 get one and the
        // last gets none.
        if (index < downloadProgress.size - 1) {
            HorizontalDivider(
                modifier = Modifier.padding(start = (scale * 16).dp),
                color = TideSeparator
            )
        }
    }
}

@Composable
private fun DeleteIconContent(scale: Float) {
    // Screen readers announce the content description. The red tint is fixed rather than taken
    // from the theme.
    Icon(
        Icons.Filled.Delete,
        contentDescription = "删除",
        modifier = Modifier.size((scale * 20).dp),
        tint = Color(0xFFFF3B30)
    )
}

/**
 * The RowScope receiver is not used in the body, but it limits callers to RowScope content such as
 * a TextButton's label slot.
 */
@Composable
private fun RowScope.RedownloadLabelContent(scale: Float) {
    // Drawn in the theme's blue, at 13sp when scale is 1.
    Text("重新下载", color = TideBlue, fontSize = (scale * 13).sp)
}

/**
 * Like the redownload label, this is meant to be placed inside a TextButton's RowScope content.
 */
@Composable
private fun RowScope.ScanDiskLabelContent(scale: Float) {
    // No color is set, so the surrounding default text color applies.
    Text("扫描磁盘", fontSize = (scale * 14).sp)
}
