package com.peldatec.app.ui.detail.panes

private class TrendYForFn2(
    private val padT: Float,
    private val chartArea: Float,
    private val gMin: Float,
    private val gSpan: Float
) : (Double) -> Float {
    /**
     * Holds fixed scale values; every height h goes through the same yFor mapping.
     */
    override fun invoke(h: Double): Float = yFor(padT, chartArea, gMin, gSpan, h)
}
