package com.peldatec.app.ui.feedback

/**
 * Maps a list index to its item's key; i must lie within items.
 */
class ItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key.invoke(items[i])
}
