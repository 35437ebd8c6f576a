package com.peldatec.app.ui.detail.panes

/**
 * Data class, so two craters are equal only when all four fields match.
 */
private data class Crater(val dx: Float, val dy: Float, val sz: Float, val a: Float)
