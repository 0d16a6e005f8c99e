/*
 * Plain data holder for one place entry: its coordinates and their datum, display texts, and extra
 * string fields.
 */
package ctrip.android.imkit.location;

import ctrip.geo.convert.GeoType;

public class POIInfo {

    public double latitude;
    public double longitude;
    public String title;
    public String subTitle;
    public String country;

    public GeoType from;
    public String vicinity;
    public String callBack;
    public String placeID;
    public String url;

}
