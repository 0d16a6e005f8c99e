/* Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMap (not part of this module; no map is rendered): keeps the map's centre (BD09), zoom, markers and info window, and has its MapView show them as text. It reports itself loaded right after a load callback is set, and the end of every move to the status listener. */
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private MapStatus status = new MapStatus(null, 12);
    private InfoWindow infoWindow;
    private OnMapStatusChangeListener statusChangeListener;

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Does nothing in this stub; in the Baidu SDK it turns the map's POI labels on or off.
     */
    public void showMapPoi(boolean show) {
    }

    /**
     * Calls back on the next main-looper turn without any loading taking place; the Baidu SDK
     * calls back once the map has actually finished loading.
     */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        this.statusChangeListener = listener;
    }

    /** Moves the map; the listener hears the start and, once the move is done, the finish. */
    public void setMapStatus(MapStatusUpdate update) {
        if (update == null) {
            return;
        }
        status = new MapStatus(update.target != null ? update.target : status.target, update.zoom != null ? update.zoom : status.zoom);
        redraw();
        final OnMapStatusChangeListener listener = statusChangeListener;
        if (listener != null) {
            final MapStatus moved = status;
            listener.onMapStatusChangeStart(moved);
            listener.onMapStatusChange(moved);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMapStatusChangeFinish(moved);
                }
            });
        }
    }

    /**
     * Moves the map at once, exactly like setMapStatus, with no animation, whereas the Baidu SDK
     * animates the move.
     */
    public void animateMapStatus(MapStatusUpdate update) {
        setMapStatus(update);
    }

    public Marker addOverlay(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public void showInfoWindow(InfoWindow window) {
        infoWindow = window;
        mapView.showInfoWindow(window);
        redraw();
    }

    void removeMarker(Marker marker) {
        markers.remove(marker);
        redraw();
    }

    void moveToTop(Marker marker) {
        if (markers.remove(marker)) {
            markers.add(marker);
            redraw();
        }
    }

    void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    void redraw() {
        StringBuilder text = new StringBuilder("Map");
        text.append(status.target == null ? " (no centre)" : " centre " + status.target).append(" zoom ").append(status.zoom);
        for (Marker marker : markers) {
            text.append("\nmarker ").append(marker.getPosition());
            if (marker.getTitle() != null) {
                text.append(": ").append(marker.getTitle());
            }
        }
        if (infoWindow != null) {
            text.append("\ninfo window at ").append(infoWindow.position);
        }
        mapView.setMapText(text);
    }
}
