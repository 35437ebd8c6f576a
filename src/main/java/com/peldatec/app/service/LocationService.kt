package com.peldatec.app.service

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The device position and the name of its city, from Android's location services. Until a fix
 * arrives (or without the location permission) location is null and the city is the default one.
 */
@Singleton
class LocationService @Inject constructor(
    @ApplicationContext private val ctx: Context
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val manager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val _location = MutableStateFlow<Location?>(null)
    val location: StateFlow<Location?> = _location.asStateFlow()

    private val _cityName = MutableStateFlow(DEFAULT_CITY)
    val cityName: StateFlow<String> = _cityName.asStateFlow()

    private val listener = LocationListener { update(it) }

    /** Called once the location permission is granted: the last known fix now, then one update. */
    @SuppressLint("MissingPermission")
    fun requestLocation() {
        runCatching {
            val providers = manager.getProviders(true)
            providers.mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
                ?.let { update(it) }
            providers.firstOrNull()?.let {
                manager.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper())
            }
        }
    }

    private fun update(loc: Location) {
        _location.value = loc
        manager.removeUpdates(listener)
        scope.launch {
            @Suppress("DEPRECATION")
            val city = runCatching {
                Geocoder(ctx, Locale.CHINA).getFromLocation(loc.latitude, loc.longitude, 1)
                    ?.firstOrNull()?.let { it.locality ?: it.subAdminArea ?: it.adminArea }
            }.getOrNull()
            if (!city.isNullOrBlank()) _cityName.value = city
        }
    }

    companion object {
        const val DEFAULT_CITY = "上海"
    }
}
