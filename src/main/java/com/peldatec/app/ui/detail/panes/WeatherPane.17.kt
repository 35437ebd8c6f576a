package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.peldatec.app.data.model.WeatherDailyItem

// Draws one row of daily forecast cells, each cell holding the content supplied by the caller.
// The first cell gets the given background color, the others stay transparent.
@Composable
private fun DailyRow(
    list: List<WeatherDailyItem>,
    color: Color,
    verticalPadding: Dp,
    content: @Composable (WeatherDailyItem, Int) -> Unit,
) {
    // Filling the full width gives the weights the whole row to share.
    Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.Top) {
        // Every cell has weight 1f, so the cells split the width equally; 4 items give each a
        // quarter. An empty list draws an empty row.
        list.forEachIndexed { i, w ->
            Box(
                Modifier.weight(1f)
                    .background(if (i == 0) color else Color.Transparent)
                    .padding(vertical = verticalPadding),
                contentAlignment = Alignment.Center,
            ) {
                // The index lets content treat the first cell differently.
                content(w, i)
            }
        }
    }
}
