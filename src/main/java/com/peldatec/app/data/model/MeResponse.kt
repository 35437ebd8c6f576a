/*
 * Wraps one TideUser record, which has no default value and so must always be supplied.
 */
package com.peldatec.app.data.model

data class MeResponse(
    val user: TideUser,
)
