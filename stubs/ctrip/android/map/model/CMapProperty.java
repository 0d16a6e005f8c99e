/* Stand-in for the host app's map component's ctrip.android.map.model.CMapProperty (not part of this module): the state of a map view. */
package ctrip.android.map.model;

import ctrip.android.map.CtripMapLatLng;

public class CMapProperty {
    private final CtripMapLatLng centerLatLng;
    private final double zoomLevel;

    public CMapProperty(CtripMapLatLng centerLatLng, double zoomLevel) {
        this.centerLatLng = centerLatLng;
        this.zoomLevel = zoomLevel;
    }

    public CtripMapLatLng getCenterLatLng() {
        return centerLatLng;
    }

    public double getZoomLevel() {
        return zoomLevel;
    }
}
