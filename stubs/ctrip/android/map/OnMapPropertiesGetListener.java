/* Stand-in for the host app's map component's ctrip.android.map.OnMapPropertiesGetListener (not part of this module). */
package ctrip.android.map;

import ctrip.android.map.model.CMapProperty;

public interface OnMapPropertiesGetListener {
    void onMapPropertiesGet(CMapProperty property);
}
