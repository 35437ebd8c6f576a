// Stand-in for the AMap (Gaode) 3D map SDK, which cannot be had or run here (Robolectric).
// Plain Java, no native code, no network; kept to what the app's call sites need.
package com.amap.api.maps;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the camera, the markers and the map type of one map view. Moving the camera (moveCamera or
 * animateCamera, both instant) replaces the camera position and then calls the camera-change
 * listener synchronously: onCameraChange, then onCameraChangeFinish. Markers are drawn as dots where
 * they stand at the camera's centre and zoom (Web Mercator, 256 dp tiles); a tap on the view near
 * one tells the marker-click listener, and leaves the camera where it is.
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

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 10f);
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;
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

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target, update.zoom);
        view.invalidate();
        OnCameraChangeListener listener = cameraChangeListener;
        if (listener != null) {
            listener.onCameraChange(cameraPosition);
            listener.onCameraChangeFinish(cameraPosition);
        }
    }

    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    /** Where a point stands on the view, in pixels: {x, y}. */
    private float[] toScreen(LatLng p) {
        double world = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, cameraPosition.zoom);
        LatLng c = cameraPosition.target;
        return new float[] {
            (float) (view.getWidth() / 2.0 + (mercatorX(p) - mercatorX(c)) * world),
            (float) (view.getHeight() / 2.0 + (mercatorY(p) - mercatorY(c)) * world)};
    }

    private static double mercatorX(LatLng p) { return (p.longitude + 180) / 360; }

    private static double mercatorY(LatLng p) {
        double sin = Math.sin(Math.toRadians(p.latitude));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    void draw(Canvas canvas) {
        float radius = 6 * view.getResources().getDisplayMetrics().density;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Marker marker : markers) {
            float[] at = toScreen(marker.getPosition());
            paint.setColor(marker.color());
            canvas.drawCircle(at[0], at[1], radius, paint);
        }
    }

    /** A tap at (x, y): the nearest marker within 24 dp of it, if any, tells the listener. */
    void tap(float x, float y) {
        float reach = 24 * view.getResources().getDisplayMetrics().density;
        Marker nearest = null;
        for (Marker marker : markers) {
            float[] at = toScreen(marker.getPosition());
            float d = (float) Math.hypot(at[0] - x, at[1] - y);
            if (d <= reach) {
                reach = d;
                nearest = marker;
            }
        }
        OnMarkerClickListener listener = markerClickListener;
        if (nearest != null && listener != null) listener.onMarkerClick(nearest);
    }

    void destroy() {
        markers.clear();
        cameraChangeListener = null;
        markerClickListener = null;
    }
}
