package com.peldatec.app.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/** Shared UI labels, read as LocalStrings.current. */
class Strings(val profile: String = "我的")

val LocalStrings = staticCompositionLocalOf { Strings() }
