/*
 * Stores one tide peak as a minute count, a height and a type code, with derived readings.
 */
package com.peldatec.app.data.model

data class PeakPoint(
    val minutes: Int = 0,
    val height: Double = 0.0,
    val type: Int = 0 // 1=高
) {
    /**
     * Only type 1 counts as high; any other code is low.
     */
    val isHigh: Boolean get() = type == 1
    val hour: Int get() = minutes / 60
    /**
     * For example, 605 gives "10:05"; 1500 gives "25:00", since hours never wrap.
     */
    val time: String get() = "%02d:%02d".format(minutes / 60, minutes % 60)
}
