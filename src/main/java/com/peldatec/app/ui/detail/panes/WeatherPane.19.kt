package com.peldatec.app.ui.detail.panes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Thin horizontal separator line, scaled by s.
@Composable private fun sep(s: Float) = Box(Modifier.fillMaxWidth().height((0.5 * s).dp).padding(horizontal = (4 * s).dp).background(Color(0x1F3C3C43)))
/**
 * Calendar.MONTH counts from zero, hence the +1; there is no zero padding, so March 5 gives "3/5".
 * The date uses the device's default time zone.
 */
private fun todayShortDate(): String { val c = java.util.Calendar.getInstance(); return "${c.get(java.util.Calendar.MONTH) + 1}/${c.get(java.util.Calendar.DAY_OF_MONTH)}" }
private fun hourColW(s: Float) = (60 * s).dp
/**
 * With s = 1, each hour column takes 60 + 6 = 66 dp, so xPos puts column 2's center at 2 * 66 + 30
 * = 162.
 */
private fun hourGap(s: Float) = (6 * s).dp
// Center x of column i when columns have no gap.
private fun xAt(col: Float, i: Int) = i * col + col / 2
// Center x of column i when columns are separated by gap.
private fun xPos(col: Float, gap: Float, i: Int) = i * (col + gap) + col / 2
// Maps value v into the vertical space between padTop and h - padBot, higher values drawn higher.
private fun yPos(padTop: Float, h: Float, padBot: Float, tMin: Float, tSpread: Float, v: Float) = padTop + (h - padTop - padBot) * (1f - (v - tMin) / tSpread)
