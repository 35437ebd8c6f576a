package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.FishingScoreResponse
import com.peldatec.app.data.model.SunmoonResponse
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextSecondary
import java.util.Calendar

// ── 日出日落卡片 ──────────────────────────────────────

private val SunriseColor = Color(0xFFF4A800)

private val SunsetColor  = Color(0xFFD95B5B)

private val MoonColor    = Color(0xFFB89040)

/**
 * Either argument may be null; the card still renders, with placeholders and locally computed moon
 * and lunar text.
 */
@Composable
private fun SunMoonCard(
    sunmoon: SunmoonResponse?,
    fishingData: FishingScoreResponse?
) {
    // 布局：日出 | 日落，月出 | 月落，最后一行为月相图 + 月相名 + 潮型 + 农历信息
    val fontScale = LocalWeatherScale.current
    // If sunmoon is null, all four times show "--:--". Moonrise and moonset also map blank strings
    // to the placeholder, but sunrise and sunset map only null.
    val data = sunmoon?.data
    // The empty fallbacks make the isNotBlank checks below hide the tide segment when fishingData
    // or its tideType is missing.
    val tideTypeStr  = fishingData?.tideType?.tideType ?: ""
    val tideActivity = fishingData?.tideType?.activity ?: ""
    // 月相名、月相百分比、距新月天数，只在首次组合时计算
    val (moonName, moonLight, daysToNew) = remember { calculateMoonPhase() }
    // 今日农历文字，本地计算
    val nongMemo = remember {
        // Calendar.MONTH is zero-based, so the +1 gives 1..12 (March reads 2 and is passed as 3).
        // With no remember key, the date is fixed at first composition.
        val cal = Calendar.getInstance()
        // Only the text half of the pair is kept; the first element is discarded.
        val (_, lunarText) = getLunarDayInfo(
            cal.get(Calendar.YEAR),
            cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH))
        lunarText
    }

    // Corner radius follows the font scale; at scale 1.2 it is 12dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .iOSCard(cornerRadius = (10 * fontScale).dp, scale = fontScale)
    ) {
        // ── Row1: 日出 | 日落 ──────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
        ) {
            // 日出
            SunMoonCell(
                icon  = { Icon(Icons.Default.WbSunny, null,
                    modifier = Modifier.size((28 * fontScale).dp),
                    tint = SunriseColor) },
                value = data?.sunrise ?: "--:--",
                label = "日出",
                modifier = Modifier.weight(1f)
            )
            // 垂直分隔线
            Box(modifier = Modifier.width((0.5f * fontScale).dp).fillMaxHeight()
                .background(Color(0x123C3C43)))
            // 日落
            SunMoonCell(
                icon  = { Icon(Icons.Default.WbSunny, null,
                    modifier = Modifier.size((28 * fontScale).dp),
                    tint = SunsetColor) },
                value = data?.sunset ?: "--:--",
                label = "日落",
                modifier = Modifier.weight(1f)
            )
        }

        // 行间分割线
        Box(modifier = Modifier.fillMaxWidth().height((0.5f * fontScale).dp)
            .background(Color(0x123C3C43)))

        // ── Row2: 月出 | 月落 ──────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
        ) {
            // 月出（空白时显示占位）
            SunMoonCell(
                icon  = { Icon(Icons.Default.NightsStay, null,
                    modifier = Modifier.size((28 * fontScale).dp),
                    tint = MoonColor) },
                value = data?.moonrise?.ifBlank { "--:--" } ?: "--:--",
                label = "月出",
                modifier = Modifier.weight(1f)
            )
            // fillMaxHeight matches the taller cell only because the parent Row uses
            // IntrinsicSize.Min; without it the divider would take the full available height.
            Box(modifier = Modifier.width((0.5f * fontScale).dp).fillMaxHeight()
                .background(Color(0x123C3C43)))
            // 月落（图标颜色减淡）
            SunMoonCell(
                icon  = { Icon(Icons.Default.NightsStay, null,
                    modifier = Modifier.size((28 * fontScale).dp),
                    tint = MoonColor.copy(alpha = 0.72f)) },
                value = data?.moonset?.ifBlank { "--:--" } ?: "--:--",
                label = "月落",
                modifier = Modifier.weight(1f)
            )
        }

        // This divider uses alpha 0x15, slightly stronger than the 0x12 used by the other
        // dividers.
        Box(modifier = Modifier.fillMaxWidth().height((0.5f * fontScale).dp)
            .background(Color(0x153C3C43)))

        // ── Row3: 月相图 + 月相与潮型信息 ──────────────────
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = (18 * fontScale).dp, vertical = (16 * fontScale).dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            MoonPhaseCanvas(moonName, moonLight)
            Spacer(modifier = Modifier.width((12 * fontScale).dp))
            Column(verticalArrangement = Arrangement.spacedBy((3 * fontScale).dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy((6 * fontScale).dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(moonName, fontSize = (15f * fontScale).sp, fontWeight = FontWeight.Bold)
                    // 潮型与活动度仅在有值时显示
                    if (tideTypeStr.isNotBlank()) {
                        Text("｜", color = TideTextSecondary, fontSize = (fontScale * 13f).sp)
                        Text(tideTypeStr, color = TideTextSecondary, fontSize = (fontScale * 13f).sp)
                        // Activity appears only inside the tide-type branch, so an activity
                        // without a tide type is never shown.
                        if (tideActivity.isNotBlank()) {
                            Text("·", color = TideTextSecondary, fontSize = (fontScale * 13f).sp)
                            Text(tideActivity, color = TideTextSecondary, fontSize = (fontScale * 13f).sp)
                        }
                    }
                }
                Text("$nongMemo · 月相 $moonLight% · 距新月 $daysToNew 天",
                    color = TideTextSecondary, fontSize = (fontScale * 12f).sp)
            }
            // This weighted spacer takes the leftover width, keeping the phase image and text
            // packed to the start.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
