/* Stand-in for the host app's map component's ctrip.android.map.model.CMapProperty (not part of this module): the centre of a map view. */
package ctrip.android.map.model;

import ctrip.android.map.CtripMapLatLng;

public class CMapProperty {
    private final CtripMapLatLng centerLatLng;

    public CMapProperty(CtripMapLatLng centerLatLng) {
        this.centerLatLng = centerLatLng;
    }

    public CtripMapLatLng getCenterLatLng() {
        return centerLatLng;
    }
}
