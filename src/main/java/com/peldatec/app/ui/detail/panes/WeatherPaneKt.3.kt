package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.data.model.WeatherDailyItem
import com.peldatec.app.ui.components.SfIconLock
import com.peldatec.app.ui.theme.LocalWeatherScale
import com.peldatec.app.ui.theme.TideTextSecondary

// Locked six-day forecast card: the first column shows today's data,
// the other five columns are placeholder blocks behind a VIP prompt.
@Composable
private fun SixDayLocked(
    item: WeatherDailyItem?,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // Every dp and sp size below is multiplied by this factor so the whole card scales together.
    // For example, with a scale of 1.2 the 5-unit padding becomes 6.dp and the 12-unit text
    // becomes 14.4.sp.
    val scale = LocalWeatherScale.current
    val bg = Color(0xFF4E9FD4).copy(alpha = 0.07f)
    val accent = Color(0xFF007AFF)
    val dim = Color(0xFFE1E1E6)

    // The click covers the whole column, including today's data and the VIP prompt, so a tap
    // anywhere calls onClick.
    Column(modifier.clickable { onClick() }) {
        Row(Modifier.fillMaxWidth()) {
            // This is built inside the Row because weight is only available in RowScope. The same
            // Modifier value is reused for all five placeholder cells.
            val cell = Modifier.weight(1f).padding(vertical = (5 * scale).dp)
            // Today's cell gets the same weight as each placeholder, so the six columns split the
            // width evenly. Its vertical padding matches the cell padding so every column in the
            // row has the same height.
            Box(Modifier.weight(1f).background(bg).padding(vertical = (5 * scale).dp), contentAlignment = Alignment.Center) {
                Text("今天", fontSize = (12 * scale).sp, fontWeight = FontWeight.Bold, color = accent)
            }
            repeat(5) {
                Box(cell, contentAlignment = Alignment.Center) {
                    Box(Modifier.width((24 * scale).dp).height((9 * scale).dp).clip(RoundedCornerShape((2 * scale).dp)).background(dim))
                }
            }
        }
        sep(scale)

        Row(Modifier.fillMaxWidth()) {
            val cell = Modifier.weight(1f).padding(vertical = (4 * scale).dp)
            Box(Modifier.weight(1f).background(bg).padding(vertical = (4 * scale).dp), contentAlignment = Alignment.Center) {
                Text(
                    todayShortDate(),
                    fontSize = (11 * scale).sp,
                    color = TideTextSecondary
                )
            }
            repeat(5) { Box(cell, contentAlignment = Alignment.Center) {
                Box(Modifier.width((18 * scale).dp).height((7 * scale).dp).clip(RoundedCornerShape((2 * scale).dp)).background(dim))
            } }
        }
        sep(scale)

        Row(Modifier.fillMaxWidth()) {
            // A null item falls back to an empty string, so the emoji lookup always receives a
            // non-null String. The text row below shows "--" instead.
            val textDay = item?.textDay ?: ""
            Box(Modifier.weight(1f).background(bg).padding(vertical = (4 * scale).dp), contentAlignment = Alignment.Center) {
                Text(conditionEmojiFor(textDay), fontSize = (20 * scale).sp)
            }
            repeat(5) {
                Box(Modifier.weight(1f).padding(vertical = (5 * scale).dp), contentAlignment = Alignment.Center) {
                    // The condition row shows lock icons instead of grey bars in the locked
                    // columns.
                    SfIconLock(accent.copy(alpha = 0.45f), Modifier.size((15 * scale).dp), size = (15 * scale).dp)
                }
            }
        }

        Row(Modifier.fillMaxWidth()) {
            Box(Modifier.weight(1f).background(bg).padding(vertical = (4 * scale).dp), contentAlignment = Alignment.Center) {
                // A single line keeps a long condition name from making this row taller than the
                // placeholder bars.
                Text(item?.textDay ?: "--", fontSize = (11 * scale).sp, color = TideTextSecondary, maxLines = 1)
            }
            repeat(5) { Box(Modifier.weight(1f).padding(vertical = (5 * scale).dp), contentAlignment = Alignment.Center) {
                Box(Modifier.width((28 * scale).dp).height((7 * scale).dp).clip(RoundedCornerShape((2 * scale).dp)).background(dim))
            } }
        }
        sep(scale)

        // ── 高温 ──
        Row(Modifier.fillMaxWidth()) {
            val cell = Modifier.weight(1f).padding(vertical = (5 * scale).dp)
            Box(Modifier.weight(1f).background(bg).padding(vertical = (5 * scale).dp), contentAlignment = Alignment.Center) {
                // A null item renders as "--°", so the row keeps its height without data.
                Text("${item?.tempMax ?: "--"}°", fontSize = (15 * scale).sp, fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF29455C))
            }
            repeat(5) { Box(cell, contentAlignment = Alignment.Center) {
                Box(Modifier.width((28 * scale).dp).height((11 * scale).dp).clip(RoundedCornerShape((2 * scale).dp)).background(dim))
            } }
        }

        // ── 温度曲线 ──
        Row(Modifier.fillMaxWidth().height((52 * scale).dp)) {
            // fillMaxHeight lets today's tinted background span the full curve row and not just
            // the thin line.
            Box(Modifier.weight(1f).fillMaxHeight().background(bg), contentAlignment = Alignment.Center) {
                // Today shows only a flat faint line, since a single day has no curve to draw.
                Box(Modifier.fillMaxWidth().height((2 * scale).dp).background(Color(0xFFEF8F1A).copy(alpha = 0.2f)))
            }
            repeat(5) {
                Box(
                    Modifier.weight(1f).fillMaxHeight(),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth().height((2 * scale).dp)
                            .clip(RoundedCornerShape((1 * scale).dp))
                            .background(dim)
                    )
                }
            }
        }

        // ── 低温 ──
        Row(Modifier.fillMaxWidth()) {
            val cell = Modifier.weight(1f).padding(vertical = (5 * scale).dp)
            Box(Modifier.weight(1f).background(bg).padding(vertical = (5 * scale).dp), contentAlignment = Alignment.Center) {
                Text(
                    "${item?.tempMin ?: "--"}°", fontSize = (15 * scale).sp, fontWeight = FontWeight.Medium,
                    color = Color(0xFF29B89E)
                )
            }
            repeat(5) { Box(cell, contentAlignment = Alignment.Center) {
                Box(Modifier.width((28 * scale).dp).height((11 * scale).dp).clip(RoundedCornerShape((2 * scale).dp)).background(dim))
            } }
        }
        sep(scale)

        // ── 夜间天气 ──
        Row(Modifier.fillMaxWidth()) {
            val textNight = item?.textNight ?: ""
            Box(Modifier.weight(1f).background(bg).padding(vertical = (4 * scale).dp), contentAlignment = Alignment.Center) {
                Text(nightConditionEmojiFor(textNight), fontSize = (20 * scale).sp)
            }
            repeat(5) { Box(Modifier.weight(1f).padding(vertical = (5 * scale).dp), contentAlignment = Alignment.Center) {
                Box(Modifier.width((22 * scale).dp).height((20 * scale).dp).clip(RoundedCornerShape((4 * scale).dp))
                    .background(dim))
            } }
        }
        Row(Modifier.fillMaxWidth()) {
            val cell = Modifier.weight(1f).padding(vertical = (5 * scale).dp)
            Box(Modifier.weight(1f).background(bg).padding(vertical = (4 * scale).dp), contentAlignment = Alignment.Center) {
                Text(item?.textNight ?: "--", fontSize = (11 * scale).sp, color = TideTextSecondary, maxLines = 1)
            }
            repeat(5) { Box(cell, contentAlignment = Alignment.Center) {
                Box(Modifier.width((28 * scale).dp).height((7 * scale).dp).clip(RoundedCornerShape((2 * scale).dp)).background(dim))
            } }
        }

        sep(scale)

        // ── 风向风力 ──────────────────────────────
        Row(Modifier.fillMaxWidth()) {
            val cell = Modifier.weight(1f).padding(vertical = (5 * scale).dp)
            Box(Modifier.weight(1f).background(bg).padding(vertical = (5 * scale).dp), contentAlignment = Alignment.Center) {
                Text(item?.windDirDay ?: "--", fontSize = (11 * scale).sp, color = TideTextSecondary)
            }
            repeat(5) { Box(cell, contentAlignment = Alignment.Center) {
                Box(Modifier.width((28 * scale).dp).height((8 * scale).dp).clip(RoundedCornerShape((2 * scale).dp)).background(dim)) } }
        }
        Row(Modifier.fillMaxWidth()) {
            val cell = Modifier.weight(1f).padding(vertical = (5 * scale).dp)
            Box(Modifier.weight(1f).background(bg).padding(vertical = (5 * scale).dp), contentAlignment = Alignment.Center) {
                // The suffix is always appended, so a null item renders as "--级".
                Text("${item?.windScaleDay ?: "--"}级", fontSize = (11 * scale).sp, color = TideTextSecondary)
            }
            repeat(5) { Box(cell, contentAlignment = Alignment.Center) {
                Box(Modifier.width((22 * scale).dp).height((8 * scale).dp).clip(RoundedCornerShape((2 * scale).dp)).background(dim))
            } }
        }

        // The prompt sits outside the six-column rows and spans the full width under every column.
        Box(
            Modifier.fillMaxWidth().padding(top = (12 * scale).dp, bottom = (4 * scale).dp),
            contentAlignment = Alignment.Center
        ) {
            Text("升级VIP解锁全部", fontSize = (12 * scale).sp, color = accent, fontWeight = FontWeight.Medium)
        }
    }
}
