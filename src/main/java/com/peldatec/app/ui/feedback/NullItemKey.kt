package com.peldatec.app.ui.feedback

/**
 * Yields null for every item, ignoring its argument.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
