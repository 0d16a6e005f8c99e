/* Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BitmapDescriptorFactory (not part of this module): makes a marker image from a drawable resource or a view. */
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }

    public static BitmapDescriptor fromView(View view) {
        return view == null ? null : new BitmapDescriptor();
    }
}
