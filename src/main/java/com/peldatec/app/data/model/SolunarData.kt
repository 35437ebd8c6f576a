/*
 * Holds the major and minor period lists as strings, both empty by default.
 */
package com.peldatec.app.data.model

data class SolunarData(
    val major: List<String> = emptyList(),
    val minor: List<String> = emptyList()
)
