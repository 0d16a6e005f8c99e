/*
 * Holds a latitude and longitude pair tagged with its coordinate system, which defaults to GCJ02
 * when none is given. The nested enum gives each system an English label, a Chinese label and a
 * numeric string code, and it can map such a code back to a system.
 */
package ctrip.android.imbridge.model.map;

import android.text.TextUtils;

public class CTIMLatLng {
    public double latitude; //纬度
    public double longitude; //经度
    public LatLngType mLatLngType = LatLngType.GCJ02;

    /**
     * The type is stored as passed, so a null argument leaves mLatLngType null even though the
     * field initializer sets GCJ02.
     */
    public CTIMLatLng(double mLatitude, double mLongitude, LatLngType mLatLngType) {
        this.latitude = mLatitude;
        this.longitude = mLongitude;
        this.mLatLngType = mLatLngType;
    }
    public CTIMLatLng(double mLatitude, double mLongitude) {
        this(mLatitude, mLongitude, LatLngType.GCJ02);
    }

    public enum LatLngType {
        UNKNOWN("unknown", "未知", "0"),
        WGS84("wgs84", "标准坐标系", "1"),
        GCJ02("gcj02", "火星坐标系", "2");

        private String enDesc;
        private String cnDesc;
        private String type;

        LatLngType(String enDesc, String cnDesc, String type) {
            this.enDesc = enDesc;
            this.cnDesc = cnDesc;
            this.type = type;
        }

        public String getEnDesc() {
            return enDesc;
        }

        public String getCnDesc() {
            return cnDesc;
        }

        public String getType() {
            return type;
        }

        /**
         * Returns the English label, so WGS84 prints as "wgs84" rather than its constant name.
         */
        @Override
        public String toString() {
            return enDesc;
        }

        /**
         * Maps a code string back to a system: "1" gives WGS84 and "2" gives GCJ02. A null or
         * empty string, "0", or any other string gives UNKNOWN.
         */
        public static LatLngType getLatLngType(String type) {
            if (TextUtils.isEmpty(type)) {
                return UNKNOWN;
            }
            switch (type) {
                case "1":
                    return WGS84;
                case "2":
                    return GCJ02;
                default:
                    return UNKNOWN;
            }
        }
    }

}
