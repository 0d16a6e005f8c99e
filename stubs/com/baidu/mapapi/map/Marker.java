/* Stand-in for the Baidu map SDK's com.baidu.mapapi.map.Marker (not part of this module): a marker kept in its map's list; changes redraw the map. */
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker {
    private final BaiduMap map;
    private LatLng position;
    private Bundle extraInfo;
    private String title;
    private float anchorX = 0.5f;
    private float anchorY = 1.0f;

    Marker(BaiduMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
        this.extraInfo = options.getExtraInfo();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        map.redraw();
    }

    public void remove() {
        map.removeMarker(this);
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }

    public void setExtraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setAnchor(float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    public float getAnchorX() {
        return anchorX;
    }

    public float getAnchorY() {
        return anchorY;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        map.redraw();
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    /** Draws this marker above the others: it moves to the end of the map's list. */
    public void setToTop() {
        map.moveToTop(this);
    }

    public void setZIndex(int zIndex) {
    }
}
