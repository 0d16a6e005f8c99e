/*
 * Converts CtripLatLng points into Baidu map (BD09) coordinates and back, and measures the
 * distance between two points. convertCtripLatLngToBaidu chooses a converter from the point's type
 * tag: COMMON points go through the SDK converter set to COMMON, GPS points through the one set to
 * GPS, and anything else is copied unchanged. convertBaiduToAmap goes the other way with a
 * closed-form formula instead of the SDK. Its result is tagged COMMON. getDistance brings both
 * ends into Baidu coordinates before handing them to the SDK's DistanceUtil.
 */
package ctrip.android.imkit.location.base;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.DistanceUtil;

public class CtripBaiduMapUtil {

    /**
     * Scale factor applied inside the sine and cosine correction terms of convertBaiduToAmap.
     */
    static final double x_pi = 52.35987755982988;

    public static LatLng convertCtripLatLngToBaidu(CtripLatLng latLng)
    {
        if (null == latLng)
        {
            return null;
        }
        if (latLng.mCTLatLngType == CtripLatLng.CTLatLngType.COMMON)
        {
            return convertAmapToBaidu(latLng);
        }
        else if (latLng.mCTLatLngType == CtripLatLng.CTLatLngType.GPS)
        {
            return  convertGPSToBaidu(latLng);
        }
        // A BAIDU tag, or a null tag set directly on the public field, reaches here and is copied
        // without conversion.
        return new LatLng(latLng.latitude, latLng.longitude);

    }
    /**
     * 高德转换为百度
     */
    public static LatLng convertAmapToBaidu(CtripLatLng latLng)
    {
        if (null == latLng)
        {
            return null;
        }
        // This test reads the type tag, while convertGPSToBaidu tests isBaiduLatLng. The two
        // public fields agree only when they are set through the constructors.
        if (latLng.mCTLatLngType == CtripLatLng.CTLatLngType.BAIDU)
        {
            return new LatLng(latLng.latitude, latLng.longitude);
        }
        LatLng baiduLatLng = new LatLng(latLng.latitude, latLng.longitude);
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.COMMON);
        converter.coord(baiduLatLng);
        baiduLatLng = converter.convert();

        return baiduLatLng;
    }

    /**
     * GPS转化为百度
     */
    public static LatLng convertGPSToBaidu(CtripLatLng latLng) {

        if (null == latLng) {
            return null;
        }
        if (latLng.isBaiduLatLng) {
            return new LatLng(latLng.latitude, latLng.longitude);
        }
        LatLng baiduLatLng = new LatLng(latLng.latitude, latLng.longitude);
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(baiduLatLng);
        baiduLatLng = converter.convert();
        if (baiduLatLng == null) {
            return null;
        }
        return baiduLatLng;
    }

    /**
     *
     * 百度转换为的高德
     */
    public static CtripLatLng convertBaiduToAmap(LatLng latLng){
        double bd_lon = latLng.longitude;
        double bd_lat = latLng.latitude;
        // Removes the fixed offset, converts to polar form with small sinusoidal corrections to
        // the radius and the angle, and then converts back to Cartesian. A null latLng throws
        // NullPointerException here.
        double x = bd_lon - 0.0065;
        double y = bd_lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * x_pi);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * x_pi);
        double gg_lng = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        // The two-argument constructor tags the result COMMON.
        return new CtripLatLng(gg_lat, gg_lng);

    }

    /**
     *
     * 计算两点间距离 单位为m
     */
    public static double getDistance(CtripLatLng startLocation,CtripLatLng endLocation)
    {
        // Both ends are converted first so the SDK measures two points in the same coordinate
        // system, whatever their original tags.
        LatLng startBaiduLatLng = convertCtripLatLngToBaidu(startLocation);
        LatLng endBaiduLatLng = convertCtripLatLngToBaidu(endLocation);
        return DistanceUtil.getDistance(startBaiduLatLng,endBaiduLatLng);

    }
}
