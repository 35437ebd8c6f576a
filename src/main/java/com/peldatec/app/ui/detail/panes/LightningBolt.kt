package com.peldatec.app.ui.detail.panes

/** 闪电分支结构 */
private data class LightningBolt(
    val mainPath: List<BoltPoint>,
    val branches: List<List<BoltPoint>>
)
