package com.peldatec.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Thermostat
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.WeatherNowResponse
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.ui.theme.TideTextSecondary

private val BgColor         = Color(0xFFFAFAFA)
internal val sfSkyBlue     = Color(0xFF32ADE6)
private val sfOrange        = Color(0xFFFF9500)

// ══════════════════════════════════════════════════════════
//  天气卡片
// ══════════════════════════════════════════════════════════

@Composable
internal fun WeatherCard(response: WeatherNowResponse?, city: String) {
    // Every dp and sp below is multiplied by s so the whole card scales as one unit; a new size
    // left unmultiplied would not follow the scale.
    val s = LocalWeatherScale.current
    Column(
        modifier = Modifier.fillMaxWidth().background(BgColor),
        verticalArrangement = Arrangement.Top
    ) {
        // ── top info row ────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp * s)
                .padding(top = 16.dp * s, bottom = 12.dp * s),
            verticalAlignment = Alignment.Top
        ) {
            // Left: location + live dot
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp * s)
            ) {
                Text(city.ifBlank { "定位中…" }, color = TideTextPrimary,
                    fontSize = 22f.sp * s, fontWeight = FontWeight.Bold, letterSpacing = (-0.5f).sp * s)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp * s)) {
                    // The green dot is drawn even while the city is still blank.
                    Box(Modifier.size(6.dp * s).clip(CircleShape).background(Color(0xFF34C759)))
                    // A blank or whitespace-only city shows the same placeholder as the title, so
                    // both lines read "定位中…" until a name arrives.
                    Text(if (city.isBlank()) "定位中…" else "当前位置 · 实时",
                        color = TideTextSecondary, fontSize = 11f.sp * s)
                }
            }
            // Right: real temp + condition
            Column(horizontalAlignment = Alignment.End) {
                // Top alignment plus the 4dp top padding on "°" keeps the small degree mark raised
                // beside the tall number.
                Row(verticalAlignment = Alignment.Top) {
                    // With no response yet, the temperature, condition and all metrics fall back
                    // to "--".
                    Text(response?.temp?.toString() ?: "--", style = TextStyle(
                        color = TideTextPrimary, fontSize = 50f.sp * s,
                        fontWeight = FontWeight.Thin, letterSpacing = (-2f).sp * s, lineHeight = 52f.sp * s))
                    Text("°", modifier = Modifier.padding(top = 4.dp * s),
                        color = TideTextSecondary, fontSize = 20f.sp * s, fontWeight = FontWeight.Light)
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp * s)) {
                    // A null response or text becomes "", so conditionEmojiFor always receives a
                    // non-null string.
                    Text(conditionEmojiFor(response?.text ?: ""), fontSize = 20f.sp * s)
                    Text(response?.text ?: "--", color = TideTextSecondary, fontSize = 13f.sp * s)
                }
            }
        }

        // ── metrics row ──────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp * s).padding(bottom = 12.dp * s),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Each metric takes weight 1f, so the three columns split the row width equally
            // whatever their text length.
            MetricCol(
                icon = { Icon(Icons.Filled.Air, null, Modifier.size(18.dp * s), sfSkyBlue) },
                value = response?.let { "${it.windDir} ${it.windScale}级" } ?: "--",
                label = "当前风况", emphasize = true, modifier = Modifier.weight(1f)
            )
            MetricCol(
                icon = { Icon(Icons.Filled.WaterDrop, null, Modifier.size(18.dp * s), sfSkyBlue) },
                value = response?.let { "${it.humidity}%" } ?: "--",
                label = "当下湿度", emphasize = true, modifier = Modifier.weight(1f)
            )
            // Builds a range string, e.g. tempMin 18 and tempMax 26 give "18~26°". This metric
            // uses the orange icon and no emphasis, unlike the two above.
            MetricCol(
                icon = { Icon(Icons.Filled.Thermostat, null, Modifier.size(18.dp * s), sfOrange) },
                value = response?.let { "${it.tempMin}~${it.tempMax}°" } ?: "--",
                label = "温差", emphasize = false, modifier = Modifier.weight(1f)
            )
        }

        // ── wave ─────────────────────────────────────────────
        WaveCanvas(modifier = Modifier.fillMaxWidth().height(76.dp * s))

        // separator
        HorizontalDivider(
            thickness = 0.5f.dp * s,
            color = Color.Black.copy(alpha = 0.07f)
        )
    }
}
