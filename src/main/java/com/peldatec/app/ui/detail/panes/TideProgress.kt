package com.peldatec.app.ui.detail.panes

/**
 * Value type; equality and copy() cover isRising, progress and text together.
 */
private data class TideProgress(val isRising: Boolean, val progress: Int, val text: String)
