package com.peldatec.app.ui.detail.panes

/** 钓鱼活动 */
internal enum class FishActivity(val label: String) {
    /**
     * Labels are Unicode escapes, so source file encoding cannot garble them.
     */
    HOT("\u6d3b\u6c5b"), MID("\u5e73\u6c5b"), COLD("\u6b7b\u6c5b")
}
