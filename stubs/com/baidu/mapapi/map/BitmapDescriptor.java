/* Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BitmapDescriptor (not part of this module; the map SDK is not rebuilt): the image a marker is drawn with; the stand-in map shows markers as text, so it holds no image. */
package com.baidu.mapapi.map;

public class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
