/*
 * Keeps the most recent location broadcast in a static field shared by the whole process.
 * onReceive reads the latitude and longitude extras. When both are present, it stores them as a
 * map point, and convertToMapLatLng picks that point's coordinate type from the point's region.
 */
package ctrip.android.chat.helper.map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ctrip.android.imbridge.model.map.CTIMLatLng;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.location.CTCoordinate2D;
import ctrip.android.location.CTLocationUtil;
import ctrip.android.map.CtripMapLatLng;
import ctrip.geo.convert.GeoType;

public class LocationSuccessReceiver extends BroadcastReceiver {

    /**
     * Null until the first valid broadcast arrives.
     */
    public static CtripMapLatLng lastLocation;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            // -181 lies outside every valid latitude and longitude, so it marks a missing extra.
            // If either extra is missing, the previous lastLocation is kept.
            double latitude = intent.getDoubleExtra("latitude", -181);
            double longitude = intent.getDoubleExtra("longitude", -181);
            LogUtil.d("nativeLocation", "receive location : " + longitude + "," + latitude);
            if (latitude != -181 && longitude != -181) {
                lastLocation = convertToMapLatLng(latitude, longitude);
            }
        }
    }

    /**
     * 根据定位所在地区确定坐标系（台湾GCJ02转WGS84，国内用GCJ02，国外用WGS84）
     */
    public static CtripMapLatLng convertToMapLatLng(double latitude, double longitude) {
        //转换过程
        CtripMapLatLng mapLatLng = null;
        //检测当前的经纬度是否为台湾地区
        if (CTLocationUtil.isTaiwanLocation(new CTCoordinate2D(longitude, latitude))) {
            // gcj02ToWgs84 takes longitude first, which matches the argument order here.
            CTIMLatLng wgs84LatLng = GcjToWgsConverter.gcj02ToWgs84(longitude, latitude);
            if (wgs84LatLng != null) {
                mapLatLng = new CtripMapLatLng(GeoType.WGS84, wgs84LatLng.latitude, wgs84LatLng.longitude);
            }
        }
        else if (CTLocationUtil.isDemosticLocation(new CTCoordinate2D(longitude, latitude))) {
            mapLatLng = new CtripMapLatLng(GeoType.GCJ02, latitude, longitude);
        }else{
            mapLatLng = new CtripMapLatLng(GeoType.WGS84, latitude, longitude);
        }
        return mapLatLng;
    }
}
