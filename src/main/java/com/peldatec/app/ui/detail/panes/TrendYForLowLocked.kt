package com.peldatec.app.ui.detail.panes

private class TrendYForLowLocked(
    private val padT: Float,
    private val chartArea: Float,
    private val gMin: Float,
    private val gSpan: Float
) : (Double) -> Float {
    /**
     * Captured scale values are reused for every height passed to invoke.
     */
    override fun invoke(h: Double): Float = yFor(padT, chartArea, gMin, gSpan, h)
}
