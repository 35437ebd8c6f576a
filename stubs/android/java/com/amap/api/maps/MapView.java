// Stand-in for the AMap (Gaode) 3D map SDK, which cannot be had or run here (Robolectric).
// Plain Java, no native code, no network; kept to what the app's call sites need.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A FrameLayout filled with a solid placeholder colour (set by its AMap's map type), with its AMap's
 * markers drawn on it as dots; a tap is handed to its AMap.
 */
public class MapView extends FrameLayout {
    private final AMap map;

    public MapView(Context context) {
        super(context);
        map = new AMap(this);
        setWillNotDraw(false);
    }

    @Override protected void onDraw(Canvas canvas) { map.draw(canvas); }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) map.tap(event.getX(), event.getY());
        return true;
    }

    public AMap getMap() { return map; }

    public void onCreate(Bundle savedInstanceState) {}

    public void onResume() {}

    public void onPause() {}

    public void onDestroy() { map.destroy(); }
}
