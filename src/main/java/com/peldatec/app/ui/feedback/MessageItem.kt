package com.peldatec.app.ui.feedback

/**
 * Private, so only code in this file can use it.
 */
private data class MessageItem(val content: String, val isAdmin: Boolean, val createdAt: String)
