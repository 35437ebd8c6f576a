/*
 * Holds one comparison-table row: a title and whether the free and VIP tiers include it.
 */
package com.peldatec.app.ui.vip

data class Feature(
    val title: String,
    val hasFree: Boolean,
    val hasVip: Boolean = true,
)
