package com.peldatec.app.ui.detail.panes

/** 雨强等级 */
internal enum class RainIntensity {
    /**
     * Declaration order fixes ordinal and compareTo; reordering changes any comparisons between
     * entries.
     */
    NONE, LIGHT, MEDIUM, HEAVY
}
