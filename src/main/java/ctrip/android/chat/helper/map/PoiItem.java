package ctrip.android.chat.helper.map;

import ctrip.geo.convert.GeoType;

/**
 * One place of the nearby-POI list: its name, address and position.
 */
public class PoiItem {
    public String name;
    public String address;
    public String vicinity;
    public String placeId;
    public String url;
    public double latitude;
    public double longitude;
    public GeoType geoType;
}
