/* Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatusUpdate (not part of this module): a move of the map to a new centre and/or zoom. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {
    final LatLng target;
    final Float zoom;

    MapStatusUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
