package com.peldatec.app.ui.detail.panes

/**
 * label is the displayed name; the declaration order fixes the ordinal of each value.
 */
private enum class TideType(val label: String) { DA("大潮"), ZHONG("中潮"), XIAO("小潮") }
