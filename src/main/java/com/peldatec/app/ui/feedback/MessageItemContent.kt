package com.peldatec.app.ui.feedback

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

/**
 * Renders the message at index i; every bubble shares one width cap maxBubbleW and scale s.
 */
class MessageItemContent(private val items: List<MessageItem>, private val maxBubbleW: Dp, private val s: Float) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, i: Int) {
        MessageBubble(items[i], maxBubbleW, s)
    }
}
