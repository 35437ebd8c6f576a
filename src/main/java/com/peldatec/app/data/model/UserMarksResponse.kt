/*
 * Wraps a list of UserMarkEntry items, defaulting to an empty list when the constructor gets none.
 */
package com.peldatec.app.data.model

data class UserMarksResponse(
    val marks: List<UserMarkEntry> = emptyList(),
)
