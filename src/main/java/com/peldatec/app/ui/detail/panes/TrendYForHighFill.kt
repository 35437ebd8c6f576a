package com.peldatec.app.ui.detail.panes

private class TrendYForHighFill(
    private val padT: Float,
    private val chartArea: Float,
    private val gMin: Float,
    private val gSpan: Float
) : (Double) -> Float {
    /**
     * Captures padT, chartArea, gMin and gSpan once, then maps each height with yFor.
     */
    override fun invoke(h: Double): Float = yFor(padT, chartArea, gMin, gSpan, h)
}
