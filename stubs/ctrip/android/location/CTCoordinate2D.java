/* Stand-in for the host app's ctrip.android.location.CTCoordinate2D (not part of this module): a latitude/longitude pair. */
package ctrip.android.location;

public class CTCoordinate2D {

    public double latitude;
    public double longitude;
    /** GCJ02 for a point in mainland China, WGS84 elsewhere. */
    public CTCoordinateType coordinateType;
    /** Whether the point lies in mainland China or abroad. */
    public CTCountryType countryType;

    public CTCoordinate2D(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
        this.coordinateType = CTLocationUtil.isDemosticLocation(this) ? CTCoordinateType.GCJ02 : CTCoordinateType.WGS84;
        this.countryType = CTLocationUtil.isDemosticLocation(this) ? CTCountryType.DOMESTIC : CTCountryType.OVERSEA;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
