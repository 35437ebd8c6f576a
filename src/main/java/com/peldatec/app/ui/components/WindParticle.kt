package com.peldatec.app.ui.components

/** 风场粒子状态 */
internal data class WindParticle(
    var x: Float,        // 当前 x
    var y: Float,        // 当前 y
    var life: Float,     // 已存活时间
    var maxLife: Float,  // 最大寿命
    var speed: Float,    // 移动速度
    var degOffset: Float, // 角度偏移（°）
)
