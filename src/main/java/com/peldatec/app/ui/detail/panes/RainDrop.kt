package com.peldatec.app.ui.detail.panes

/** 雨滴数据 */
private data class RainDrop(
    var x: Float,
    var y: Float,
    val speed: Float,
    val angle: Float,
    val alpha: Float,
    val scale: Float,
    var life: Float,
    val maxLife: Float
)
