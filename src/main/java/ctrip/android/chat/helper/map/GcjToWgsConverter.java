/*
 * Estimates WGS84 coordinates from GCJ02 ones. gcj02ToWgs84 first checks a longitude/latitude
 * bounding box. It then evaluates the offset polynomials transformLat and transformLng at the
 * input point, scales their planar results to degrees using the ellipsoid constants, and subtracts
 * that offset from the input. The offset is computed at the GCJ02 point rather than at the unknown
 * WGS84 point, so the result is a one-step estimate.
 */
package ctrip.android.chat.helper.map;

import ctrip.android.imbridge.model.map.CTIMLatLng;
import ctrip.android.imkit.utils.LogUtil;

public class GcjToWgsConverter {

    private static double X_PI = Math.PI * 3000.0 / 180.0;
    private static double pi = 3.1415926535897932384626;
    private static double earthRadius = 6378245.0;
    private static double eccentricitySquared = 0.00669342162296594323;

    /**
     * Parameters are longitude first and latitude second, while the returned CTIMLatLng takes
     * latitude first. Both are unboxed, so neither may be null. Points outside the box come back
     * unchanged but tagged WGS84.
     */
    public static CTIMLatLng gcj02ToWgs84(Double ggLongitude, Double ggLatitude) {
        if (isOutOfChina(ggLongitude, ggLatitude)) {
            return new CTIMLatLng(ggLatitude, ggLongitude, CTIMLatLng.LatLngType.WGS84);
        }
        LogUtil.d("nativeLocation", "before GCJ02ToWGS84 : " + ggLongitude + "," + ggLatitude);

        double tempLatitude = transformLat(ggLongitude - 105.0, ggLatitude - 35.0);
        double tempLongitude = transformLng(ggLongitude - 105.0, ggLatitude - 35.0);
        double radLatitude = ggLatitude / 180.0 * pi;

        double magic = Math.sin(radLatitude);

        magic = 1 - eccentricitySquared * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        tempLatitude = (tempLatitude * 180.0) / ((earthRadius * (1 - eccentricitySquared)) / (magic * sqrtMagic) * pi);
        tempLongitude = (tempLongitude * 180.0) / (earthRadius / sqrtMagic * Math.cos(radLatitude) * pi);

        double mgLatitude = ggLatitude + tempLatitude;
        double mgLongitude = ggLongitude + tempLongitude;
        // 2*gg - mg equals gg minus the offset. For an input latitude of 31.0 and a latitude
        // offset of 0.002, mgLatitude is 31.002 and the result is 62.0 - 31.002 = 30.998.
        LogUtil.d("nativeLocation", "after GCJ02ToWGS84 : " + (2 * ggLongitude - mgLongitude) + "," + (2 * ggLatitude - mgLatitude));
        return new CTIMLatLng(2 * ggLatitude - mgLatitude, 2 * ggLongitude - mgLongitude, CTIMLatLng.LatLngType.WGS84);
    }

    private static Double transformLat(double x, double y) {
        double lat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        lat += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        lat += (20.0 * Math.sin(y * pi) + 40.0 * Math.sin(y / 3.0 * pi)) * 2.0 / 3.0;
        lat += (160.0 * Math.sin(y / 12.0 * pi) + 320 * Math.sin(y * pi / 30.0)) * 2.0 / 3.0;
        return lat;
    }

    private static Double transformLng(double x, double y) {
        double lng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        lng += (20.0 * Math.sin(6.0 * x * pi) + 20.0 * Math.sin(2.0 * x * pi)) * 2.0 / 3.0;
        lng += (20.0 * Math.sin(x * pi) + 40.0 * Math.sin(x / 3.0 * pi)) * 2 / 3.0;
        lng += (150.0 * Math.sin(x / 12.0 * pi) + 300.0 * Math.sin(x / 30.0 * pi)) * 2.0 / 3.0;
        return lng;
    }

    /**
     * The box is inclusive: longitude 72.004 to 137.8347 and latitude 0.8293 to 55.8271. A point
     * lying exactly on an edge counts as inside.
     */
    private static boolean isOutOfChina(Double ggLongitude, Double ggLatitude) {
        if (ggLongitude < 72.004 || ggLongitude > 137.8347) {
            return true;
        }
        if (ggLatitude < 0.8293 || ggLatitude > 55.8271) {
            return true;
        }
        return false;
    }
}
