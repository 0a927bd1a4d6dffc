// Stand-in for the Baidu map SDK's BaiduMap (the SDK is not served by any reachable registry;
// its renderer is not rebuilt): keeps the map's MapStatus and calls the app's listeners.
// setMapStatus changes the status at once; when the status really changed, the status-change
// listener gets start/change/finish afterwards on the main thread. Dragging on the MapView pans
// the centre (start, change..., finish); every touch goes to the touch listener.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PlaceTable;

public class BaiduMap {

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus mapStatus);

        void onMapStatusChangeStart(MapStatus mapStatus, int reason);

        void onMapStatusChange(MapStatus mapStatus);

        void onMapStatusChangeFinish(MapStatus mapStatus);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent motionEvent);
    }

    // Reasons passed to onMapStatusChangeStart(MapStatus, int).
    private static final int REASON_GESTURE = 1;
    private static final int REASON_DEVELOPER = 3;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final float density;
    private MapStatus status = new MapStatus(
            new LatLng(PlaceTable.DEFAULT_LAT, PlaceTable.DEFAULT_LNG), 12f);
    private OnMapStatusChangeListener statusListener;
    private OnMapTouchListener touchListener;
    private boolean destroyed;
    private float lastX, lastY;
    private boolean panning;

    BaiduMap(float density) {
        this.density = density > 0 ? density : 1f;
    }

    public void setMapStatus(MapStatusUpdate update) {
        if (update == null || destroyed) return;
        final MapStatus before = status;
        final MapStatus after = update.applyTo(before);
        if (after.sameAs(before)) return;
        status = after;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnMapStatusChangeListener l = statusListener;
                if (destroyed || l == null) return;
                l.onMapStatusChangeStart(before);
                l.onMapStatusChangeStart(before, REASON_DEVELOPER);
                l.onMapStatusChange(after);
                l.onMapStatusChangeFinish(after);
            }
        });
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    /** A touch on the MapView: tell the touch listener, and pan the centre while dragging. */
    void onViewTouch(MotionEvent event) {
        if (destroyed) return;
        if (touchListener != null) touchListener.onTouch(event);
        OnMapStatusChangeListener l = statusListener;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                panning = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = (event.getX() - lastX) / density;
                float dy = (event.getY() - lastY) / density;
                lastX = event.getX();
                lastY = event.getY();
                if (dx == 0 && dy == 0) break;
                if (!panning) {
                    panning = true;
                    if (l != null) {
                        l.onMapStatusChangeStart(status);
                        l.onMapStatusChangeStart(status, REASON_GESTURE);
                    }
                }
                // 256 dp tiles: one dp spans 360 / (256 * 2^zoom) degrees of longitude.
                double lngPerDp = 360.0 / (256.0 * Math.pow(2, status.zoom));
                double latPerDp = lngPerDp * Math.cos(Math.toRadians(status.target.latitude));
                double lat = Math.max(-85, Math.min(85, status.target.latitude + dy * latPerDp));
                double lng = status.target.longitude - dx * lngPerDp;
                status = new MapStatus(new LatLng(lat, lng), status.zoom);
                if (l != null) l.onMapStatusChange(status);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (panning && l != null) l.onMapStatusChangeFinish(status);
                panning = false;
                break;
            default:
                break;
        }
    }

    void destroy() {
        destroyed = true;
        statusListener = null;
        touchListener = null;
    }
}
