package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.WeatherDailyItem
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextSecondary

// Six-day forecast card: a title with a VIP badge, then either the daily grid,
// a locked placeholder for non-VIP users, or a no-data message.
@Composable
private fun SixDaySection(list: List<WeatherDailyItem>, isVip: Boolean, onUpgradeClick: () -> Unit) {
    // Every dp and sp size below is multiplied by this scale.
    val s = LocalWeatherScale.current

    // The shadow comes before the clip so it is drawn outside the rounded edge. The clip comes
    // before the background so the white fill follows the corners.
    Column(
        Modifier
            .shadow(
                3.dp * s,
                RoundedCornerShape(15.dp * s),
                ambientColor = Color.Black.copy(alpha = 0.02f),
                spotColor = Color.Black.copy(alpha = 0.04f)
            )
            .clip(RoundedCornerShape(15.dp * s))
            .background(Color.White)
            .border(BorderStroke(1.dp * s, Color.Black.copy(alpha = 0.05f)), RoundedCornerShape(15.dp * s))
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp * s, vertical = 14.dp * s).padding(bottom = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp * s),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("未来六天", fontSize = (15f * s).sp, fontWeight = FontWeight.SemiBold)
            Box(
                Modifier.clip(RoundedCornerShape(3.dp * s))
                    .background(VipGoldBg)
                    .padding(horizontal = 4.dp * s, vertical = 1.5.dp * s)
            ) {
                Text("VIP", color = VipGold, fontSize = (9f * s).sp, fontWeight = FontWeight.ExtraBold)
            }
        }

        // VIP users with data get the grid. Non-VIP users always get the locked view, even with an
        // empty list. Only a VIP user with an empty list reaches the no-data text.
        if (isVip && list.isNotEmpty()) {
            // At most six days are shown; a shorter list shows fewer.
            SixDayGrid(list.take(6), Modifier.padding(horizontal = 12.dp * s).padding(bottom = 14.dp * s))
        } else if (!isVip) {
            SixDayLocked(
                list.firstOrNull(),
                onUpgradeClick,
                Modifier.padding(horizontal = 12.dp * s).padding(bottom = 14.dp * s)
            )
        } else {
            Text(
                "暂无数据",
                Modifier.fillMaxWidth().padding(vertical = 20.dp * s),
                color = TideTextSecondary,
                fontSize = (13f * s).sp,
                textAlign = TextAlign.Center
            )
        }
    }
}

private val VipGold = Color(0xFFCC941A)

private val VipGoldBg = Color(0xFFFFEDB3)
