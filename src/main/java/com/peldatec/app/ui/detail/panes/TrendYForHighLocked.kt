package com.peldatec.app.ui.detail.panes

private class TrendYForHighLocked(
    private val padT: Float,
    private val chartArea: Float,
    private val gMin: Float,
    private val gSpan: Float
) : (Double) -> Float {
    /**
     * Scale values are fixed at construction; invoke only forwards h to yFor.
     */
    override fun invoke(h: Double): Float = yFor(padT, chartArea, gMin, gSpan, h)
}
