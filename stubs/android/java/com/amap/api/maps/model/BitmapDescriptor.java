// Stand-in for the AMap (Gaode) 3D map SDK, which cannot be had or run here (Robolectric).
// Plain Java, no native code, no network; kept to what the app's call sites need.
package com.amap.api.maps.model;

/** A marker icon; here only the hue of a default marker. */
public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) { this.hue = hue; }
}
