/*
 * Carries a single success flag that defaults to false when absent.
 */
package com.peldatec.app.data.model

data class GenericOkResponse(
    val ok: Boolean = false,
)
