// Stand-in for the AMap (Gaode) 3D map SDK, which cannot be had or run here (Robolectric).
// Plain Java, no native code, no network; kept to what the app's call sites need.
package com.amap.api.maps;

/** Plain switches; the placeholder view has no controls or gestures to apply them to. */
public class UiSettings {
    private boolean zoomControls = true, myLocationButton, scrollGestures = true,
            zoomGestures = true, rotateGestures = true, tiltGestures = true;

    UiSettings() {}

    public boolean isZoomControlsEnabled() { return zoomControls; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }
    public boolean isMyLocationButtonEnabled() { return myLocationButton; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
    public boolean isScrollGesturesEnabled() { return scrollGestures; }
    public void setScrollGesturesEnabled(boolean enabled) { scrollGestures = enabled; }
    public boolean isZoomGesturesEnabled() { return zoomGestures; }
    public void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
    public boolean isRotateGesturesEnabled() { return rotateGestures; }
    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }
    public boolean isTiltGesturesEnabled() { return tiltGestures; }
    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
}
