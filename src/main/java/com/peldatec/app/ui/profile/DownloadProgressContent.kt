package com.peldatec.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.peldatec.app.data.model.OfflineStationMeta
import com.peldatec.app.ui.theme.TideBlue
import com.peldatec.app.ui.theme.TideSeparator
import com.peldatec.app.ui.theme.TideTextSecondary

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
