package com.peldatec.app

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import com.peldatec.app.ui.AppViewModel
import com.peldatec.app.ui.navigation.AppNavigation
import com.peldatec.app.ui.theme.TideTheme
import com.peldatec.app.ui.theme.WeatherScaleProvider

/** The root of the UI: the theme, the scale of the screens and the navigation between them. */
@Composable
fun TideApp() {
    TideTheme {
        WeatherScaleProvider {
            // The same AppViewModel as AppNavigation's: system back walks its back stack.
            val model: AppViewModel = hiltViewModel()
            BackHandler { model.back() }
            AppNavigation(model)
        }
    }
}
