package com.peldatec.app.ui.feedback

/**
 * Returns null for every item, so all items share one content type.
 */
object NullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
