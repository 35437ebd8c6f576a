// Stand-in for the AMap (Gaode) 3D map SDK, which cannot be had or run here (Robolectric).
// Plain Java, no native code, no network; kept to what the app's call sites need.
package com.amap.api.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
