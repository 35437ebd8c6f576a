package com.peldatec.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Held at file level so every item call reuses one lambda instance.
 */
private val sectionHeaderItem: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(title = "附近潮点")
}
