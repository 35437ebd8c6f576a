package com.peldatec.app.ui.home

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Text button that toggles the favorites section’s [favExpanded] state. */
internal class FavoriteToggleButton(private val favExpanded: MutableState<Boolean>, private val scale: Float) {
    @Composable
    operator fun invoke() {
        // Flips the same state the label reads, so its text switches on this tap.
        TextButton(onClick = { favExpanded.value = !favExpanded.value }) {
            with(FavoriteToggleLabel(scale, favExpanded)) { invoke() }
        }
    }
}
