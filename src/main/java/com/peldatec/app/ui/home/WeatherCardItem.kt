package com.peldatec.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.peldatec.app.data.model.WeatherNowResponse

/** Current-weather list item. */
internal class WeatherCardItem(
    private val weather: State<WeatherNowResponse?>,
    private val cityName: State<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Both states are read here, so the item recomposes when either changes. Weather may be
        // null and is passed on as is.
        WeatherCard(weather.value, cityName.value)
    }
}
