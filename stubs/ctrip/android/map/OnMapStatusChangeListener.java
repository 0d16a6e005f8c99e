/* Stand-in for the host app's map component's ctrip.android.map.OnMapStatusChangeListener (not part of this module). */
package ctrip.android.map;

public interface OnMapStatusChangeListener {
    void onZoomChange(double zoom);

    void onMapCenterChange(CtripMapLatLng newCenter);
}
