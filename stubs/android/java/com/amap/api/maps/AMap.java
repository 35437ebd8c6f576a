// Stand-in for the AMap (Gaode) 3D map SDK, which cannot be had or run here (Robolectric).
// Plain Java, no native code, no network; kept to what the app's call sites need.
package com.amap.api.maps;

import android.view.View;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera, the markers and the map type of one map view. Moving the camera (moveCamera or
 * animateCamera, both instant) replaces the camera position and then calls the camera-change
 * listener synchronously: onCameraChange, then onCameraChangeFinish.
 */
public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private static final int SEA_BLUE = 0xFF4A90C2;
    private static final int SATELLITE_GREEN = 0xFF2F4F3A;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 10f);
    private OnCameraChangeListener cameraChangeListener;
    private int mapType;

    AMap(View view) {
        this.view = view;
        setMapType(MAP_TYPE_NORMAL);
    }

    public int getMapType() { return mapType; }

    public void setMapType(int type) {
        mapType = type;
        view.setBackgroundColor(type == MAP_TYPE_SATELLITE ? SATELLITE_GREEN : SEA_BLUE);
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public CameraPosition getCameraPosition() { return cameraPosition; }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target, update.zoom);
        OnCameraChangeListener listener = cameraChangeListener;
        if (listener != null) {
            listener.onCameraChange(cameraPosition);
            listener.onCameraChangeFinish(cameraPosition);
        }
    }

    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    /** Keeps the options; nothing is drawn for them. */
    public void addMarker(MarkerOptions options) { markers.add(options); }

    public void clear() { markers.clear(); }

    void destroy() {
        markers.clear();
        cameraChangeListener = null;
    }
}
