package com.peldatec.app.ui.detail.panes

private class TrendYForFn1(
    private val padT: Float,
    private val chartArea: Float,
    private val gMin: Float,
    private val gSpan: Float
) : (Double) -> Float {
    /**
     * The four scale values are captured once; each call maps height h through yFor.
     */
    override fun invoke(h: Double): Float = yFor(padT, chartArea, gMin, gSpan, h)
}
