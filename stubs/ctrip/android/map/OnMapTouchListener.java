/* Stand-in for the host app's map component's ctrip.android.map.OnMapTouchListener (not part of this module). */
package ctrip.android.map;

public interface OnMapTouchListener {
    void onMapTouch(CtripMapLatLng latLng);
}
