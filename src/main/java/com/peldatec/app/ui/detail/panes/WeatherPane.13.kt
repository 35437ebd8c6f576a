package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.WeatherNowResponse
import com.peldatec.app.ui.components.SfIconWind
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.ui.theme.TideTextSecondary
import java.util.Locale

// Wind metric card: a white, bordered rounded panel with a wind icon,
// the wind speed in m/s and the wind direction.
@Composable
private fun WindMetricCard(response: WeatherNowResponse, modifier: Modifier) {
    // Every size and font size is multiplied by this scale, so the card keeps its proportions. At
    // a scale of 1.5 the corners become 22.5dp.
    val weatherScale = LocalWeatherScale.current
    val iconColor = Color(0xFF5999FF)
    val windText = Color(0xFF585860)

    // Shadow comes before clip so it draws outside the rounded bounds. Clip, background and border
    // then share the 15-unit corner shape, so fill and stroke follow the same curve.
    Box(
        modifier = modifier
            .shadow(
                elevation = (3f * weatherScale).dp,
                shape = RoundedCornerShape((15f * weatherScale).dp),
                ambientColor = Color.Black.copy(alpha = 0.02f),
                spotColor = Color.Black.copy(alpha = 0.04f)
            )
            .clip(RoundedCornerShape((15f * weatherScale).dp))
            .background(Color.White)
            .border(
                BorderStroke((1f * weatherScale).dp, Color.Black.copy(alpha = 0.05f)),
                RoundedCornerShape((15f * weatherScale).dp)
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // The circle is pushed 14 units right and up, past the top-right corner. The parent's clip
        // cuts it to a partial disc that sits inside the rounded corner.
        Box(
            modifier = Modifier
                .size((52f * weatherScale).dp)
                .offset(x = (14f * weatherScale).dp, y = (-14f * weatherScale).dp)
                .clip(CircleShape)
                .background(iconColor.copy(alpha = 0.07f))
                .align(Alignment.TopEnd)
        )

        Column(
            modifier = Modifier.padding(
                horizontal = (11f * weatherScale).dp,
                vertical = (12f * weatherScale).dp
            ),
            verticalArrangement = Arrangement.spacedBy((6f * weatherScale).dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy((4f * weatherScale).dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                SfIconWind(iconColor, Modifier.size((10f * weatherScale).dp), size = (10f * weatherScale).dp)
                Text("风力", color = windText, fontSize = (12f * weatherScale).sp)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy((1f * weatherScale).dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // Locale.ROOT keeps a '.' decimal separator whatever the device locale. For
                // example, 36 km/h shows "10.0" and 10 km/h shows "2.8".
                Text(
                    // km/h converted to m/s
                    text = String.format(Locale.ROOT, "%.1f", response.windSpeed / 3.6),
                    color = TideTextPrimary,
                    fontSize = (18f * weatherScale).sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text("m/s", color = TideTextSecondary, fontSize = (12f * weatherScale).sp)
            }
            // A blank direction shows "--". Capping it at one line keeps the card height fixed
            // when the direction text is long.
            Text(
                text = response.windDir.ifBlank { "--" },
                color = TideTextSecondary,
                fontSize = (11f * weatherScale).sp,
                maxLines = 1
            )
        }
    }
}
