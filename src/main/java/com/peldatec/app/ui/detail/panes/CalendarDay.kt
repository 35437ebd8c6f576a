package com.peldatec.app.ui.detail.panes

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
