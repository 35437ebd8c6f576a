package com.peldatec.app.ui.detail.panes

private class TrendYForLowUnlocked(
    private val padT: Float,
    private val chartArea: Float,
    private val gMin: Float,
    private val gSpan: Float
) : (Double) -> Float {
    /**
     * Maps height h through yFor using the four values fixed at construction.
     */
    override fun invoke(h: Double): Float = yFor(padT, chartArea, gMin, gSpan, h)
}
