package com.peldatec.app.ui.detail.panes

/** 日历日期格子 */
private data class CalDay(val dayNum: Int, val isCurrentMonth: Boolean, val diffFromToday: Int)
