/*
 * Carries one location: its address, coordinates, image URL, place name, country and city.
 */
package ctrip.android.imbridge.model.map;

public class MapModel {
    public String address;
    public CTIMLatLng position;
    public String imageUrl;
    public String poiName;
    public String country;
    public String city;
}
