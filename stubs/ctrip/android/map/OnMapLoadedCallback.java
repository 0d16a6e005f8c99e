/* Stand-in for the host app's map component's ctrip.android.map.OnMapLoadedCallback (not part of this module). */
package ctrip.android.map;

public interface OnMapLoadedCallback {
    void onMapLoaded();

    void onMapLoadFailed();
}
