/*
 * Turns location broadcasts into a map coordinate tagged with its coordinate system and keeps the
 * latest one in a static field that any code can read. The incoming latitude and longitude go
 * through getFormatCtripLatlng, which picks WGS84 or GCJ02 by region and converts Taiwan points
 * from GCJ02 to WGS84.
 */
package ctrip.android.imkit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ctrip.android.chat.helper.map.GcjToWgsConverter;
import ctrip.android.imbridge.model.map.CTIMLatLng;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.location.CTCoordinate2D;
import ctrip.android.location.CTLocationUtil;
import ctrip.android.map.CtripMapLatLng;
import ctrip.geo.convert.GeoType;

public class LocationSuccessReceiver extends BroadcastReceiver {
    public static CtripMapLatLng currentLocation;
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null) return;
        // -181.0 lies outside every valid latitude and longitude, so it marks a missing extra, and
        // the update is skipped unless both values are present.
        double lat = intent.getDoubleExtra("latitude", -181.0);
        double lng = intent.getDoubleExtra("longitude", -181.0);
        LogUtil.d("nativeLocation", "receive location : " + lng + "," + lat);
        if (lat != -181.0 && lng != -181.0) {
            currentLocation = getFormatCtripLatlng(lat, lng);
        }
    }

    public static CtripMapLatLng getFormatCtripLatlng(double lat, double lng) {
        // CTCoordinate2D takes longitude first. Taiwan is tested first, so it wins over the
        // mainland test. Null comes back only when the Taiwan conversion fails, and onReceive then
        // stores null.
        if (CTLocationUtil.isTaiwanLocation(new CTCoordinate2D(lng, lat))) {
            CTIMLatLng ctripLatLng = GcjToWgsConverter.gcj02ToWgs84(lng, lat);
            if (ctripLatLng != null) {
                return new CtripMapLatLng(GeoType.WGS84, ctripLatLng.latitude, ctripLatLng.longitude);
            }
        } else {
            if (CTLocationUtil.isDemosticLocation(new CTCoordinate2D(lng, lat))) {
                //大陆坐标使用火星坐标系，gcj02
                return new CtripMapLatLng(GeoType.GCJ02, lat, lng);
            } else {
                //海外坐标使用wgs84坐标系
                return new CtripMapLatLng(GeoType.WGS84, lat, lng);
            }
        }
        return null;
    }
}
