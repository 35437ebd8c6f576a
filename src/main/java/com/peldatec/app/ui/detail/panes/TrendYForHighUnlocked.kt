package com.peldatec.app.ui.detail.panes

private class TrendYForHighUnlocked(
    private val padT: Float,
    private val chartArea: Float,
    private val gMin: Float,
    private val gSpan: Float
) : (Double) -> Float {
    /**
     * Each call maps height h to a y position with the captured scale values.
     */
    override fun invoke(h: Double): Float = yFor(padT, chartArea, gMin, gSpan, h)
}
