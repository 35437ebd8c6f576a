/*
 * Lists five tabs, each carrying the Chinese label shown for it.
 */
package com.peldatec.app.ui.detail

/**
 * Tab类型
 */
enum class DetailTab(val label: String) {
    TIDE("潮汐"),
    WIND("潮流"),
    WEATHER("天气"),
    TREND("走势"),
    CALENDAR("日历")
}
