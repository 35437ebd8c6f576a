// Stand-in for the AMap (Gaode) 3D map SDK, which cannot be had or run here (Robolectric).
// Plain Java, no native code, no network; kept to what the app's call sites need.
package com.amap.api.maps.model;

import android.graphics.Color;

/** A marker added to a map: its position, its dot's colour and the object the app hangs on it. */
public final class Marker {
    private final LatLng position;
    private final float hue;
    private Object object;

    public Marker(MarkerOptions options) {
        position = options.position;
        hue = options.icon == null ? 0f : options.icon.hue;
    }

    public LatLng getPosition() { return position; }

    public Object getObject() { return object; }

    public void setObject(Object object) { this.object = object; }

    /** The dot's colour: the icon's hue (a default marker is red), strong enough to show on the map. */
    public int color() { return Color.HSVToColor(new float[] {hue, 0.9f, 0.9f}); }
}
