package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextPrimary
import com.peldatec.app.ui.theme.TideTextSecondary

@Composable
private fun FishBlockView(
    fish: List<String>,
    moonPhase: Int
) {
    // Every size below is multiplied by the weather scale so the whole block grows or shrinks
    // together.
    val s = LocalWeatherScale.current
    val iconSize = 18.dp * s
    val iconGap = 10.dp * s
    val rowSpacing = -5.dp * s  // 鱼图标行间距：负值实现上下重叠
    // Two icons plus the gap, e.g. at scale 1: 18 × 2 + 10 = 46dp; every fish row shares this
    // width so the rows line up.
    val blockWidth = iconSize * 2 + iconGap

    // Matches H:MM or HH:MM with no range check, so "05:30-07:30" yields ["05:30", "07:30"].
    val timeRegex = Regex("\\d{1,2}:\\d{2}")

    Row(
        horizontalArrangement = Arrangement.spacedBy(24.dp * s),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // ——— 左侧：鱼图标 ———
        if (moonPhase == 4) {
            // moonPhase == 4: 上方1条鱼，中间2条左右分开，下方1条 — 4条鱼
            Column(
                verticalArrangement = Arrangement.spacedBy(rowSpacing),
                horizontalAlignment = Alignment.Start
            ) {
                // 上方行：1条鱼
                Box(modifier = Modifier.width(blockWidth), contentAlignment = Alignment.Center) {
                    FishIconComposable(size = 0.8f, flipHorizontal = false, rotationDeg = 0f)
                }
                // 中间行：2条鱼左右分开
                Row(
                    modifier = Modifier.width(blockWidth),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // SpaceBetween pushes the two fish to the block edges, leaving iconGap between
                    // them.
                    FishIconComposable(size = 0.8f, flipHorizontal = false, rotationDeg = 0f)
                    FishIconComposable(size = 0.8f, flipHorizontal = false, rotationDeg = 0f)
                }
                // 下方行：1条鱼
                Box(modifier = Modifier.width(blockWidth), contentAlignment = Alignment.Center) {
                    FishIconComposable(size = 0.8f, flipHorizontal = false, rotationDeg = 0f)
                }
            }
        } else {
            // 其他情况: 上方居中1条鱼 + 下方靠右1条鱼
            Column(
                verticalArrangement = Arrangement.spacedBy(rowSpacing),
                horizontalAlignment = Alignment.Start
            ) {
                Box(modifier = Modifier.width(blockWidth), contentAlignment = Alignment.Center) {
                    FishIconComposable(size = 0.8f, flipHorizontal = false, rotationDeg = 0f)
                }
                // 下方靠右：1条鱼
                Box(modifier = Modifier.width(blockWidth), contentAlignment = Alignment.CenterEnd) {
                    FishIconComposable(size = 0.8f, flipHorizontal = false, rotationDeg = 0f)
                }
            }
        }

        // ——— 右侧：两行时间 + Solunar底部小字 ———
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp * s),
            horizontalAlignment = Alignment.Start
        ) {
            // Only the first two entries are shown; an empty list leaves just the Solunar label.
            fish.take(2).forEach { item ->
                val times = timeRegex.findAll(item).map { it.value }.toList()
                // Needs at least two matches for the start → end form; times after the second are
                // dropped, and otherwise the raw string is shown as is.
                if (times.size >= 2) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp * s),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = times[0],
                            color = TideTextPrimary,
                            fontSize = (15 * s).sp,
                            fontWeight = FontWeight.Bold,
                            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum")
                        )
                        SolunarArrow()
                        Text(
                            text = times[1],
                            color = TideTextPrimary,
                            fontSize = (15 * s).sp,
                            fontWeight = FontWeight.Bold,
                            style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum")
                        )
                    }
                } else {
                    Text(
                        text = item,
                        color = TideTextPrimary,
                        fontSize = (15 * s).sp,
                        fontWeight = FontWeight.Bold,
                        style = LocalTextStyle.current.copy(fontFeatureSettings = "tnum")
                    )
                }
            }
            // Solunar 底部小字
            Text(
                text = "Solunar",
                modifier = Modifier.padding(top = 1.dp * s),
                color = TideTextSecondary,
                fontSize = (11 * s).sp
            )
        }
    }
}
