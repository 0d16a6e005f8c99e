/*
 * Holds a latitude/longitude pair, a tag naming its coordinate system, and a legacy boolean
 * isBaiduLatLng. Every constructor delegates to the three-argument one, which sets the boolean
 * only for BAIDU. All fields are public and mutable, so changing mCTLatLngType afterwards leaves
 * isBaiduLatLng as it was.
 */
package ctrip.android.imkit.location.base;

import ctrip.geo.convert.GeoType;

public class CtripLatLng {

    /*
     * 纬度
     */
    public double latitude;
    /*
     * 经度
     */
    public double longitude;

    /**
     * Set by the main constructor from the tag. convertGPSToBaidu reads it to decide whether to
     * skip conversion.
     */
    public boolean isBaiduLatLng = false;

    /**
     * Defaults to COMMON, so an unspecified system is treated as GCJ02.
     */
    public CTLatLngType mCTLatLngType = CTLatLngType.COMMON;

    public CtripLatLng(double latitude, double longitude, CTLatLngType mCTLatLngType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.mCTLatLngType = mCTLatLngType;
        if(mCTLatLngType == CTLatLngType.BAIDU){
            this.isBaiduLatLng=true;
        }
    }

    public CtripLatLng(double latitude, double longitude) {
        this(latitude, longitude, CTLatLngType.COMMON);
    }

    /**
     * GCJ02 maps to COMMON, BD09 to BAIDU, WGS84 to GPS; any other or no type is taken as COMMON.
     */
    public CtripLatLng(double latitude, double longitude, GeoType geoType) {
        // For example, GeoType.WGS84 becomes GPS and a null geoType becomes COMMON.
        this(latitude, longitude, geoType == GeoType.BD09 ? CTLatLngType.BAIDU
                : geoType == GeoType.WGS84 ? CTLatLngType.GPS : CTLatLngType.COMMON);
    }

    @Deprecated
    public CtripLatLng(double latitude, double longitude, boolean isBaiduLatLng) {
        // True maps to BAIDU and false maps to COMMON, so this constructor can never produce a GPS
        // point.
        this(latitude, longitude, isBaiduLatLng ? CTLatLngType.BAIDU : CTLatLngType.COMMON);
    }

    /**
     * 获取当前坐标Type,wgs84/gcj02/bd09
     * @return wgs84/gcj02/bd09
     */
    public String getLatLngType(){
        // This gives the same labels as CTLatLngType.toString. A null mCTLatLngType makes the
        // switch throw NullPointerException instead of returning this initial value.
        String type = "gcj02";
        switch (mCTLatLngType){
            case COMMON:
                type = "gcj02";
                break;
            case BAIDU:
                type = "bd09";
                break;
            case GPS:
                type = "wgs84";
                break;
        }
        return type;
    }

    public enum CTLatLngType {
        COMMON, BAIDU, GPS;

        @Override
        public String toString() {
            String type = "gcj02";
            switch (this) {
                case COMMON:
                    type = "gcj02";
                    break;
                case BAIDU:
                    type = "bd09";
                    break;
                case GPS:
                    type = "wgs84";
                    break;
            }
            return type;
        }
    }
}
