/* Stand-in for the host app's ctrip.android.location.CTLocationListener (not part of this module): outcome of a CTLocationManager locating; each step does nothing unless overridden. */
package ctrip.android.location;

public abstract class CTLocationListener {

    public void onCoordinateSuccess(CTCoordinate2D coordinate) {
    }

    public void onLocationCtripCity(CTCtripCity city) {
    }

    public void onLocationFail(CTLocation.CTLocationFailType failType) {
    }
}
