package com.peldatec.app.ui.home

/**
 * Only two resting positions exist, with nothing between them.
 */
internal enum class SwipeAnchor { Closed, Revealed }
