package com.peldatec.app.ui.detail

import com.peldatec.app.data.model.TideStation

/**
 * A null station or null id is never a favorite, even if favoriteIds has entries.
 */
fun isFavoriteStation(favoriteIds: List<String>, station: TideStation?) =
    station?.id != null && station.id in favoriteIds
