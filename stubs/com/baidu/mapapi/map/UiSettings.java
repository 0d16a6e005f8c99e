/* Stand-in for the Baidu map SDK's com.baidu.mapapi.map.UiSettings (not part of this module): which gestures and controls the map allows. */
package com.baidu.mapapi.map;

public class UiSettings {
    private boolean compass = true;
    private boolean overlooking = true;
    private boolean rotate = true;
    private boolean scroll = true;
    private boolean zoom = true;

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
        overlooking = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotate = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scroll = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoom = enabled;
    }

    public boolean isCompassEnabled() {
        return compass;
    }

    public boolean isOverlookingGesturesEnabled() {
        return overlooking;
    }

    public boolean isRotateGesturesEnabled() {
        return rotate;
    }

    public boolean isScrollGesturesEnabled() {
        return scroll;
    }

    public boolean isZoomGesturesEnabled() {
        return zoom;
    }
}
