/*
 * Wraps one optional SunmoonData, which stays null when none is supplied.
 */
package com.peldatec.app.data.model

data class SunmoonResponse(
    val data: SunmoonData? = null
)
