/* Stand-in for the host app's map component's ctrip.android.map.CtripMapLatLng (not part of this module): a point in a given coordinate system. */
package ctrip.android.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import ctrip.geo.convert.GeoType;

public class CtripMapLatLng {
    private GeoType coordinateType;
    private double latitude;
    private double longitude;

    public CtripMapLatLng(GeoType coordinateType, double latitude, double longitude) {
        this.coordinateType = coordinateType;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public GeoType getCoordinateType() {
        return coordinateType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Turns this point into GCJ02 in place (from WGS84 or BD09). */
    public void convertGCJ02LatLng() {
        if (coordinateType == GeoType.WGS84) {
            LatLng gcj = CoordinateConverter.wgs84ToGcj02(new LatLng(latitude, longitude));
            latitude = gcj.latitude;
            longitude = gcj.longitude;
        } else if (coordinateType == GeoType.BD09) {
            double x = longitude - 0.0065;
            double y = latitude - 0.006;
            double xPi = Math.PI * 3000.0 / 180.0;
            double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * xPi);
            double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * xPi);
            longitude = z * Math.cos(theta);
            latitude = z * Math.sin(theta);
        }
        coordinateType = GeoType.GCJ02;
    }

    @Override
    public String toString() {
        return coordinateType + " " + String.format(java.util.Locale.ROOT, "%.6f,%.6f", latitude, longitude);
    }
}
