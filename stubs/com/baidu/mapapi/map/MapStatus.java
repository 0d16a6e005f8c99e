/* Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatus (not part of this module): where the map looks (centre, BD09) and how close. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {
    public final LatLng target;
    public final float zoom;

    MapStatus(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
