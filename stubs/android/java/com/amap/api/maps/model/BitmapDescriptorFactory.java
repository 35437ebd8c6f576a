// Stand-in for the AMap (Gaode) 3D map SDK, which cannot be had or run here (Robolectric).
// Plain Java, no native code, no network; kept to what the app's call sites need.
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_ORANGE = 30f;
    public static final float HUE_GREEN = 120f;
    public static final float HUE_BLUE = 240f;

    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor defaultMarker(float hue) { return new BitmapDescriptor(hue); }
}
