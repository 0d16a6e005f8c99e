/*
 * Turns app coordinates (CTIMLatLng) into Baidu SDK LatLng values by branching on the point's
 * coordinate-type tag. It also measures the distance between two app points after converting both.
 * GCJ02 and WGS84 inputs go through a Baidu CoordinateConverter set to a matching source type, and
 * points of any other type are copied across unchanged. A null input point gives null from every
 * converting method.
 */
package ctrip.android.chat.helper.map;

import androidx.annotation.Nullable;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;
import com.baidu.mapapi.utils.DistanceUtil;

import ctrip.android.imbridge.model.map.CTIMLatLng;

public class BaiduCoordinateConverter {


    /**
     * The copy branch keeps latitude and longitude exactly as given, so those numbers are used as
     * Baidu coordinates with no conversion.
     */
    public static LatLng toBaiduLatLng(@Nullable CTIMLatLng latLng) {
        LatLng baiduLatLng;
        if (latLng == null) {
            baiduLatLng = null;
        } else if (latLng.mLatLngType == CTIMLatLng.LatLngType.GCJ02) {
            baiduLatLng = convertFromGcj02(latLng);
        } else if (latLng.mLatLngType == CTIMLatLng.LatLngType.WGS84) {
            baiduLatLng = convertFromWgs84(latLng);
        } else {
            baiduLatLng = new LatLng(latLng.latitude, latLng.longitude);
        }
        return baiduLatLng;
    }

    public static LatLng convertFromGcj02(@Nullable CTIMLatLng sourceLatLng) {
        LatLng desLatLng;
        if (sourceLatLng == null) {
            desLatLng = null;
        } else {
            LatLng sourceBaiduLatLng = new LatLng(sourceLatLng.latitude, sourceLatLng.longitude);
            CoordinateConverter converter = new CoordinateConverter();
            // COMMON is the converter source type used for GCJ02 input. A new converter is built
            // on each call, so no state is shared between calls.
            converter.from(CoordinateConverter.CoordType.COMMON);
            converter.coord(sourceBaiduLatLng);
            desLatLng = converter.convert();
        }
        return desLatLng;
    }

    public static LatLng convertFromWgs84(@Nullable CTIMLatLng sourceLatLng) {
        LatLng desLatLng;
        if (sourceLatLng == null) {
            desLatLng = null;
        } else {
            LatLng sourceBaiduLatLng = new LatLng(sourceLatLng.latitude, sourceLatLng.longitude);
            // 将GPS(WGS84)经纬度转换成百度经纬度
            CoordinateConverter converter = new CoordinateConverter();
            converter.from(CoordinateConverter.CoordType.GPS);
            converter.coord(sourceBaiduLatLng);
            desLatLng = converter.convert();
        }
        return desLatLng;
    }

    /**
     * Both points pass through toBaiduLatLng first, so points tagged with different types are
     * measured in one frame.
     */
    public static double distanceBetween(@Nullable CTIMLatLng p1, @Nullable CTIMLatLng p2) {
        LatLng p1Baidu = toBaiduLatLng(p1);
        LatLng p2Baidu = toBaiduLatLng(p2);
        return DistanceUtil.getDistance(p1Baidu, p2Baidu);
    }
}
