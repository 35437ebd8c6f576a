package com.peldatec.app.ui.feedback

/**
 * Maps a list index to its item's content type; i must lie within items.
 */
class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}
