/* Stand-in for the Baidu map SDK's com.baidu.mapapi.map.UiSettings (not part of this module): which gestures and controls the map allows; the stand-in map takes no gestures, so they change nothing. */
package com.baidu.mapapi.map;

public class UiSettings {

    public void setCompassEnabled(boolean enabled) {
    }

    public void setOverlookingGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }
}
