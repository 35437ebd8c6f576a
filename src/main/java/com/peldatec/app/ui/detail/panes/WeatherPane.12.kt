package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.peldatec.app.data.model.WeatherNowResponse
import com.peldatec.app.ui.components.SfIconArrowUpDown
import com.peldatec.app.ui.components.SfIconDrop
import com.peldatec.app.ui.components.SfIconHumidity
import com.peldatec.app.ui.theme.LocalWeatherScale
import java.util.Locale

// Metrics row of the weather pane: four cards for the temperature range,
// humidity, water temperature and wind.
@Composable
private fun MetricsRow(res: WeatherNowResponse, waterTemp: Double) {
    // Spacing and icon sizes all scale by this factor, so the cards resize together.
    val s = LocalWeatherScale.current
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp * s),
        verticalAlignment = Alignment.Top
    ) {
        // The spread is shown only when the maximum is strictly above the minimum. Equal or
        // inverted values show "--", while the subtitle still prints both raw values.
        val tempRange = if (res.tempMax > res.tempMin) {
            "${res.tempMax - res.tempMin}°"
        } else "--"
        MetricCard(
            icon = {
                SfIconArrowUpDown(
                    color = Color(0xFFEF8F1A),
                    modifier = Modifier.size(10.dp * s),
                    size = 10.dp * s
                )
            },
            color = Color(0xFFEF8F1A),
            title = "温差",
            value = tempRange,
            subtitle = "高${res.tempMax}° 低${res.tempMin}°",
            modifier = Modifier.weight(1f)
        )
        MetricCard(
            icon = {
                SfIconHumidity(
                    color = Color(0xFF8C73F2),
                    modifier = Modifier.size(10.dp * s),
                    size = 10.dp * s
                )
            },
            color = Color(0xFF8C73F2),
            title = "湿度",
            value = "${res.humidity}%",
            subtitle = humidLabel(res.humidity),
            modifier = Modifier.weight(1f)
        )
        // A water temperature of zero or below is treated as missing and shows "--". Locale.ROOT
        // keeps a dot as the decimal separator whatever the device locale, so 18.46 renders as
        // "18.5°".
        val waterTempStr = if (waterTemp > 0) "%.1f°".format(Locale.ROOT, waterTemp) else "--"
        MetricCard(
            icon = {
                SfIconDrop(
                    color = Color(0xFF2BCAA5),
                    modifier = Modifier.size(10.dp * s),
                    size = 10.dp * s
                )
            },
            color = Color(0xFF2BCAA5),
            title = "水温",
            value = waterTempStr,
            subtitle = if (waterTemp > 0) "适合垂钓" else "--",
            modifier = Modifier.weight(1f)
        )
        // Every card takes weight 1f, so the four cards split the row width equally.
        WindMetricCard(res, Modifier.weight(1f))
    }
}
