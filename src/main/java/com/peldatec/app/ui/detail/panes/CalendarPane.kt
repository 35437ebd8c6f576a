/*
 * Draws a scrollable tide calendar for the current month and the next, where each day cell shows
 * the Gregorian date, a solar term or lunar label, a tide class tag and a fishing tag.
 * CalendarPane gets the two year-month pairs from buildMonthList and renders one MonthSection for
 * each. For every real date, MonthSection calls getLunarDayInfo, getSolarTerm, tideTypeFor and
 * fishingFor, then passes the results to CalDayCell. Lunar days come from a mean new-moon
 * approximation, and solar terms come from a fixed table for 2026 and 2027 or from a formula for
 * other years. Apart from the scroll state, nothing is remembered, so these values are recomputed
 * each time the composables run.
 */
package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldatec.app.ui.detail.DetailViewModel
import com.peldatec.app.ui.theme.LocalWeatherScale
import java.util.Calendar
import java.time.LocalDate

/**
 * Tide class for a day, chosen from its lunar day number by tideTypeFor; the label is the text in
 * the cell's tag and in the legend.
 */
private enum class TideType(val label: String) { DA("大潮"), ZHONG("中潮"), XIAO("小潮") }

/** 钓鱼活动 */
internal enum class FishActivity(val label: String) {
    /**
     * CalDayCell draws the label of HOT and COLD under the tide tag; a MID day gets no fishing
     * tag.
     */
    HOT("\u6d3b\u6c5b"), MID("\u5e73\u6c5b"), COLD("\u6b7b\u6c5b")
}

/** 日历日格数据 */
private data class CalendarDay(
    val day: Int,
    val lunar: String,
    val isTerm: Boolean,
    val tideType: TideType,
    val fishing: FishActivity,
    val isToday: Boolean,
    val isEmpty: Boolean = false
)

// Calendar colors
private val calBlue = Color(0xFF218ED9)
private val calBlueSoft = Color(0xFF59A6E6)
private val calTeal = Color(0xFF0DB899)
private val calTealSoft = Color(0xFF40CCAD)
/**
 * Fills the circle drawn behind today's day number in CalDayCell.
 */
private val todayRing = Color(0xFF4E9FD4)
/**
 * Background of the whole pane.
 */
private val iosBg = Color(0xFFFAFAFA)
private val iosSecondary = Color(0xFF8E8E93)
private val iosPrimary = Color(0xFF000000)
private val termBlue = Color(0xFF007AFF)
// Translucent gray badge background for 中潮
private val zhongBadgeBg = Color(0x123C3C43)

/**
 * Stacks the title, the legend and the month grids in one vertically scrolling column.
 */
@Composable
fun CalendarPane(vm: DetailViewModel) {
    /**
     * Scale factor that multiplies every dp and sp size in this pane.
     */
    val t = LocalWeatherScale.current
    /**
     * Today's date is read when this composable runs, and it decides which cell gets the highlight
     * circle.
     */
    val today = Calendar.getInstance()
    val curYear = today.get(Calendar.YEAR)
    /**
     * Calendar.MONTH counts from zero, so adding 1 gives the 1..12 month that MonthSection
     * compares against.
     */
    val curMon = today.get(Calendar.MONTH) + 1
    val curDay = today.get(Calendar.DAY_OF_MONTH)

    // Show the current month and the next one
    val monthsToShow = buildMonthList(today)
    val scrollState = rememberScrollState()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(iosBg)
            .verticalScroll(scrollState)
    ) {
        // Title
        Text(
            "潮汐日历表",
            modifier = Modifier.fillMaxWidth().padding(top = (28 * t).dp),
            fontSize = (22 * t).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        // Legend
        Box(
            modifier = Modifier.fillMaxWidth().padding(top = (14 * t).dp, bottom = (6 * t).dp),
            contentAlignment = Alignment.Center
        ) {
            // The legend pairs the 大潮 badge with 活汛 and the 小潮 badge with 死汛, matching the fishing
            // result that fishingFor gives those tide classes.
            Row(horizontalArrangement = Arrangement.spacedBy((16 * t).dp), verticalAlignment = Alignment.CenterVertically) {
                Row(horizontalArrangement = Arrangement.spacedBy((5 * t).dp), verticalAlignment = Alignment.CenterVertically) {
                    CalLegendBadge("大潮", calBlue, calBlue.copy(alpha = 0.12f))
                    Text("活汛", color = iosSecondary, fontSize = (12 * t).sp)
                }
                // Uses the same gray text and translucent background as the 中潮 tag in CalDayCell.
                CalLegendBadge("中潮", iosSecondary, zhongBadgeBg)
                Row(horizontalArrangement = Arrangement.spacedBy((5 * t).dp), verticalAlignment = Alignment.CenterVertically) {
                    CalLegendBadge("小潮", calTeal, calTeal.copy(alpha = 0.12f))
                    Text("死汛", color = iosSecondary, fontSize = (12 * t).sp)
                }
            }
        }

        // Months (2 months)
        for ((idx, ym) in monthsToShow.withIndex()) {
            // Adds a gap only between months, never above the first one.
            if (idx > 0) Spacer(Modifier.height((28 * t).dp))
            // Only the first month (idx 0) gets the extra 12-unit top padding on its header.
            MonthSection(ym.first, ym.second, curYear, curMon, curDay, idx == 0)
        }

        // Leaves empty space after the last month at the end of the scroll.
        Spacer(Modifier.height((100 * t).dp))
    }
}

/**
 * Small rounded badge for the legend, colored the same way as the tide tags in the day cells.
 */
@Composable
private fun CalLegendBadge(label: String, textColor: Color, bgColor: Color) {
    val t = LocalWeatherScale.current
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape((6 * t).dp))
            .background(bgColor)
            .padding(horizontal = (5 * t).dp, vertical = (2 * t).dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(label, color = textColor, fontSize = (9 * t).sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Draws one month: a header, a Sunday-first weekday row and a grid of seven-column rows.
 */
@Composable
private fun MonthSection(
    year: Int, month: Int, todayYear: Int, todayMonth: Int, todayDay: Int, showTitle: Boolean
) {
    val t = LocalWeatherScale.current
    Column {
        // Month header
        Text(
            "${year}年${month}月",
            modifier = Modifier.padding(start = (18 * t).dp, top = ((if (showTitle) 12f else 0f) * t).dp, bottom = (6 * t).dp),
            fontSize = (15 * t).sp,
            fontWeight = FontWeight.Bold
        )

        // Week header
        Row(
            modifier = Modifier.padding(horizontal = (10 * t).dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The week starts on Sunday, which matches the offset taken from DAY_OF_WEEK below.
            for (dn in listOf("日", "一", "二", "三", "四", "五", "六")) {
                Text(
                    dn,
                    modifier = Modifier.weight(1f),
                    color = iosSecondary,
                    fontSize = (11 * t).sp,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center
                )
            }
        }
        Spacer(Modifier.height((4 * t).dp))

        // Day grid
        val cal = Calendar.getInstance()
        // Calendar months count from zero, hence month - 1; the grid is anchored on the first of
        // the month.
        cal.set(year, month - 1, 1)
        // DAY_OF_WEEK is 1 for Sunday, so the offset is the number of blank cells before day 1.
        val offset = cal.get(Calendar.DAY_OF_WEEK) - 1
        val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        // Ceiling of the used cells over 7. For a 31-day month starting on Wednesday, the offset
        // is 3 and rows = (3 + 31 + 6) / 7 = 5.
        val rows = (offset + daysInMonth + 6) / 7

        Column(
            modifier = Modifier.padding(horizontal = (10 * t).dp),
            verticalArrangement = Arrangement.spacedBy((3 * t).dp)
        ) {
            for (row in 0 until rows) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy((3 * t).dp),
                    verticalAlignment = Alignment.Top
                ) {
                    for (col in 0 until 7) {
                        // Maps a grid position to a day of the month. With offset 3, row 0 col 3
                        // gives 0 + 3 - 3 + 1 = 1, and earlier cells give values below 1.
                        val dayNum = row * 7 + col - offset + 1
                        // Cells outside 1..daysInMonth become weighted spacers, so the columns
                        // stay aligned in the first and last rows.
                        if (dayNum in 1..daysInMonth) {
                            val lunar = getLunarDayInfo(year, month, dayNum)
                            val solarTerm = getSolarTerm(year, month, dayNum)
                            // A solar term on this date replaces the lunar label in the cell.
                            val label = solarTerm ?: lunar.second
                            val isSolarTerm = solarTerm != null
                            // The tide class and the fishing tag depend only on the lunar day
                            // number, not on the Gregorian date.
                            val tideType = tideTypeFor(lunar.first)
                            val fishing = fishingFor(lunar.first, tideType)
                            val isToday = year == todayYear && month == todayMonth && dayNum == todayDay
                            CalDayCell(dayNum, label, isSolarTerm, isToday, tideType, fishing, Modifier.weight(1f))
                        } else {
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height((12 * t).dp))
    }
}

/**
 * Chooses colors from the today flag, the solar-term flag and the tide class, then stacks the
 * number, label, tide tag and optional fishing tag.
 */
@Composable
private fun CalDayCell(
    day: Int, label: String, isSolarTerm: Boolean, isToday: Boolean,
    tide: TideType, fishing: FishActivity, modifier: Modifier
) {
    val t = LocalWeatherScale.current
    // Today's cell has no tinted background because its number sits in the filled circle instead.
    val bgColor = when {
        isToday -> Color.Transparent
        tide == TideType.DA -> calBlue.copy(alpha = 0.06f)
        tide == TideType.XIAO -> calTeal.copy(alpha = 0.06f)
        else -> Color.Transparent
    }
    val dayTextColor = when {
        isToday -> Color.White
        tide == TideType.DA -> calBlue
        tide == TideType.XIAO -> calTeal
        else -> iosPrimary
    }
    // A solar term takes priority over the tide color for the label.
    val labelColor = when {
        isSolarTerm -> termBlue
        tide == TideType.DA -> calBlueSoft
        tide == TideType.XIAO -> calTealSoft
        else -> iosSecondary
    }
    // 中潮 uses the translucent gray badge background, while 大潮 and 小潮 use their own color at 12%
    // alpha.
    val tagBg = when {
        tide == TideType.DA -> {
            calBlue.copy(alpha = 0.12f)
        }
        tide == TideType.XIAO -> {
            calTeal.copy(alpha = 0.12f)
        }
        else -> {
            zhongBadgeBg
        }
    }
    // 中潮 tag text uses iosSecondary color, others use their tide color
    val tagColor = when {
        tide == TideType.DA -> calBlue
        tide == TideType.XIAO -> calTeal
        else -> iosSecondary
    }
    val fishingColor = when (fishing) {
        FishActivity.HOT -> calBlue
        FishActivity.MID -> iosSecondary
        FishActivity.COLD -> iosSecondary
    }

    Column(
        modifier = modifier
            .clip(RoundedCornerShape((10 * t).dp))
            .background(bgColor)
            .padding(start = (2 * t).dp, top = (8 * t).dp, end = (2 * t).dp, bottom = (10 * t).dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy((4 * t).dp)
    ) {
        // Day number
        if (isToday) {
            // Today's number is drawn white inside a 36-unit circle, at 20 sp instead of 22 sp so
            // that it fits.
            Box(
                modifier = Modifier.size((36 * t).dp).clip(CircleShape).background(todayRing),
                contentAlignment = Alignment.Center
            ) {
                Text("$day", color = Color.White, fontSize = (20 * t).sp, fontWeight = FontWeight.Bold)
            }
        } else {
            Text("$day", color = dayTextColor, fontSize = (22 * t).sp, fontWeight = FontWeight.SemiBold)
        }

        // Label (solar term or lunar day)
        Text(
            label,
            color = labelColor,
            fontSize = (13 * t).sp,
            fontWeight = if (isSolarTerm) FontWeight.Medium else FontWeight.Normal,
            textAlign = TextAlign.Center,
            maxLines = 1
        )

        // Tide type tag (directly below label)
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape((6 * t).dp))
                .background(tagBg)
                .padding(horizontal = (6 * t).dp, vertical = (3 * t).dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(tide.label, color = tagColor, fontSize = (11 * t).sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        }

        // Fishing activity tag
        if (fishing != FishActivity.MID) {
            // Only HOT and COLD reach this point, because the check above leaves MID with no tag.
            Text(fishing.label, color = fishingColor, fontSize = (11 * t).sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
    }
}

/**
 * Returns (year, month) pairs with 1-based months. For December 2026 it returns (2026, 12) and
 * (2027, 1).
 */
private fun buildMonthList(today: Calendar): List<Pair<Int, Int>> {
    val list = mutableListOf<Pair<Int, Int>>()
    // Works on a clone so the caller's Calendar is not moved. Setting day 1 first keeps the month
    // addition from clamping or skipping, for example from the 31st.
    val cal = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }
    for (i in 0..1) {
        list += cal.get(Calendar.YEAR) to (cal.get(Calendar.MONTH) + 1)
        cal.add(Calendar.MONTH, 1)
    }
    return list
}

// ── Chinese lunar calendar computation ──
// Reference new moon as a Julian Day, and the mean synodic month in days
private const val J2000_NEW_MOON_JD = 2451550.09766
/**
 * Used both to estimate which lunation contains a date and to step from one new moon to the next.
 */
private const val MEAN_SYNODIC_MONTH = 29.530588861

/**
 * Indexed by lunarDay - 1 for days 2..30, because day 1 is labelled with the month name instead.
 */
private val LUNAR_DAY_NAMES = listOf(
    "初一", "初二", "初三", "初四", "初五", "初六", "初七", "初八", "初九", "初十",
    "十一", "十二", "十三", "十四", "十五", "十六", "十七", "十八", "十九", "二十",
    "廿一", "廿二", "廿三", "廿四", "廿五", "廿六", "廿七", "廿八", "廿九", "三十"
)

// Maps each zhongqi (principal solar term) to the name of the lunar month containing it.
private val ZHONGQI_TO_LUNAR_NAME = mapOf(
    "大寒" to "腊月",
    "雨水" to "正月", "春分" to "二月", "谷雨" to "三月",
    "小满" to "四月", "夏至" to "五月", "大暑" to "六月",
    "处暑" to "七月", "秋分" to "八月", "霜降" to "九月",
    "小雪" to "十月", "冬至" to "十一月"
)

/** Returns (lunarDayNumber, lunarDayName) for a Gregorian date. */
fun getLunarDayInfo(year: Int, month: Int, day: Int): Pair<Int, String> {
    // Epoch days are whole days counted from 1970-01-01, and every later comparison uses them.
    val queryDay: Long = LocalDate.of(year, month, day).toEpochDay()
    // Julian Day of the query date plus a 1/3-day offset
    val queryJd = queryDay + 2440588.0 + 1.0 / 3
    // toLong truncates, so the estimate can be off by a lunation; the loop below checks the
    // lunations around it.
    val synodicApprox = ((queryJd - J2000_NEW_MOON_JD) / MEAN_SYNODIC_MONTH).toLong()
    // These values are kept only if none of the four lunations checked contains the query day.
    var monthStartDay = queryDay  // fallback (will be corrected below)
    var monthEndDay = queryDay + 30  // fallback (will be corrected below)
    // Tries four consecutive lunations, from one before the estimate to two after it, and stops at
    // the first that contains the query day.
    for (i in (synodicApprox - 1)..(synodicApprox + 2)) {
        // Epoch days on which lunation i and lunation i + 1 begin
        val nmDayStart = Math.floor(i * MEAN_SYNODIC_MONTH + J2000_NEW_MOON_JD + 1.0 / 3 - 2440587.5).toLong()
        val nmDayEnd   = Math.floor((i + 1) * MEAN_SYNODIC_MONTH + J2000_NEW_MOON_JD + 1.0 / 3 - 2440587.5).toLong()
        // The interval is half-open, so a day on which a new lunation begins counts as day 1 of
        // that lunation, not as the last day of the previous one.
        if (nmDayStart <= queryDay && nmDayEnd > queryDay) {
            monthStartDay = nmDayStart
            monthEndDay = nmDayEnd
            break
        }
    }
    // Counts from 1 on the day of the new moon, so the largest value is the lunation's length in
    // whole days.
    val lunarDay = (queryDay - monthStartDay + 1).toInt()
    // First day of lunar month → name the month after the zhongqi it contains;
    // a month without one is a leap month.
    // Chain: solarTerm -> ZHONGQI_TO_LUNAR_NAME -> lunar month label
    val name = if (lunarDay == 1) {
        var name: String? = null
        // Checks every day of this lunation. Solar terms that are not in ZHONGQI_TO_LUNAR_NAME,
        // such as 立春, are skipped, and the search goes on to the next day.
        for (d in monthStartDay until monthEndDay) {
            val dd = LocalDate.ofEpochDay(d)
            val st = getSolarTerm(dd.year, dd.monthValue, dd.dayOfMonth)
            if (st != null) {
                val nm = ZHONGQI_TO_LUNAR_NAME[st]
                if (nm != null) {
                    name = nm
                    break
                }
            }
        }
        // A lunation with no mapped principal term is labelled as a leap month.
        name ?: "闰月"
    } else if (lunarDay in 2..30) LUNAR_DAY_NAMES[lunarDay - 1]
    else ""
    return lunarDay to name
}

/**
 * Lunar days 1, 2, 29, 30 and 14 to 16 give 大潮; days 7 to 9 and 21 to 23 give 小潮; all other days
 * give 中潮. For example, day 15 gives DA and day 11 gives ZHONG.
 */
private fun tideTypeFor(lunarDay: Int): TideType {
    if (lunarDay == 1 || lunarDay == 2 || lunarDay == 29 || lunarDay == 30) return TideType.DA
    if (lunarDay == 7 || lunarDay == 8 || lunarDay == 9) return TideType.XIAO
    if (lunarDay == 14 || lunarDay == 15 || lunarDay == 16) return TideType.DA
    if (lunarDay == 21 || lunarDay == 22 || lunarDay == 23) return TideType.XIAO
    return TideType.ZHONG
}

/**
 * 大潮 days are HOT and 小潮 days are COLD. 中潮 days 5, 6, 19 and 20 are COLD and the rest are HOT, so
 * day 12 gives ZHONG and then HOT.
 */
private fun fishingFor(lunarDay: Int, tide: TideType): FishActivity = when (tide) {
    TideType.DA -> FishActivity.HOT
    TideType.XIAO -> FishActivity.COLD
    TideType.ZHONG -> if (lunarDay == 5 || lunarDay == 6 || lunarDay == 19 || lunarDay == 20) FishActivity.COLD else FishActivity.HOT
}

// ── Solar term dates for 2026-2027 ──
private val SOLAR_TERMS = mapOf(
    "20260105" to "小寒", "20260120" to "大寒",
    "20260204" to "立春", "20260218" to "雨水",
    "20260305" to "惊蛰", "20260320" to "春分",
    "20260405" to "清明", "20260420" to "谷雨",
    "20260505" to "立夏", "20260521" to "小满",
    "20260605" to "芒种", "20260621" to "夏至",
    "20260707" to "小暑", "20260723" to "大暑",
    "20260807" to "立秋", "20260823" to "处暑",
    "20260907" to "白露", "20260923" to "秋分",
    "20261008" to "寒露", "20261023" to "霜降",
    "20261107" to "立冬", "20261122" to "小雪",
    "20261207" to "大雪", "20261222" to "冬至",
    "20270105" to "小寒", "20270120" to "大寒",
    "20270204" to "立春", "20270219" to "雨水",
    "20270306" to "惊蛰", "20270321" to "春分",
    "20270405" to "清明", "20270420" to "谷雨",
    "20270506" to "立夏", "20270521" to "小满",
    "20270606" to "芒种", "20270621" to "夏至",
    "20270707" to "小暑", "20270723" to "大暑",
    "20270808" to "立秋", "20270823" to "处暑",
    "20270908" to "白露", "20270923" to "秋分",
    "20271008" to "寒露", "20271023" to "霜降",
    "20271107" to "立冬", "20271122" to "小雪",
    "20271207" to "大雪", "20271222" to "冬至",
)

/**
 * Returns the solar term that falls on a Gregorian date, or null if there is none.
 */
private fun getSolarTerm(year: Int, month: Int, day: Int): String? {
    // Builds a yyyyMMdd key, so (2026, 1, 5) becomes "20260105".
    val key = "%04d%02d%02d".format(year, month, day)
    // A table hit wins. A miss in a table year is no term; only other years use the formula.
    SOLAR_TERMS[key]?.let { return it }
    // The table covers every term in 2026 and 2027, so a date in those years that is missing from
    // the table has no term.
    if (year == 2026 || year == 2027) return null
    // Fallback: approximate formula for years not in table
    val y = year % 100
    // Each month has two formula entries, and the first one whose computed day equals the date is
    // returned. For y = 0 and a January term, (y - 1) / 4 truncates toward zero and gives 0.
    for ((m, base, name) in SOLAR_TERM_FORMULA) {
        if (m == month) {
            // day = floor(base + y·0.2422) − floor(y/4), using only the last two digits of the
            // year; January and February terms fall before that year's leap day, so they take
            // floor((y−1)/4). For example, 2026 with 小寒 gives y = 26, floor(5.4055 + 6.2972) = 11,
            // and 11 − 6 = 5, which matches the table entry for Jan 5.
            val term = (base + y * 0.2422).toInt() - (if (m <= 2) y - 1 else y) / 4
            if (term == day) return name
        }
    }
    return null
}

/**
 * Each entry holds a Gregorian month, a base day for the formula in getSolarTerm and the term's
 * name, with two entries per month in calendar order.
 */
private val SOLAR_TERM_FORMULA = listOf(
    Triple(1, 5.4055, "小寒"), Triple(1, 20.12, "大寒"),
    Triple(2, 3.87, "立春"), Triple(2, 18.73, "雨水"),
    Triple(3, 6.12, "惊蛰"), Triple(3, 20.22, "春分"),
    Triple(4, 5.17, "清明"), Triple(4, 20.10, "谷雨"),
    Triple(5, 5.52, "立夏"), Triple(5, 21.04, "小满"),
    Triple(6, 6.44, "芒种"), Triple(6, 21.37, "夏至"),
    Triple(7, 7.108, "小暑"), Triple(7, 22.83, "大暑"),
    Triple(8, 7.50, "立秋"), Triple(8, 23.13, "处暑"),
    Triple(9, 7.646, "白露"), Triple(9, 23.042, "秋分"),
    Triple(10, 8.318, "寒露"), Triple(10, 23.438, "霜降"),
    Triple(11, 7.438, "立冬"), Triple(11, 22.36, "小雪"),
    Triple(12, 7.18, "大雪"), Triple(12, 21.88, "冬至")
)
