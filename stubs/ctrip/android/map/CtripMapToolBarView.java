/* Stand-in for the host app's map component's ctrip.android.map.CtripMapToolBarView (not part of this module): the map's tool bar: a locate button that moves the map back to the user's location, and a refresh button. */
package ctrip.android.map;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class CtripMapToolBarView extends LinearLayout {

    private final Button locationButton;
    private final Button refreshButton;
    private CtripMapLatLng location;

    public CtripMapToolBarView(Context context, final CtripUnitedMapView mapView) {
        super(context);
        locationButton = new Button(context);
        locationButton.setText("Locate");
        locationButton.setVisibility(GONE);
        locationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.setMapCenter(location);
            }
        });
        addView(locationButton);
        refreshButton = new Button(context);
        refreshButton.setText("Refresh");
        refreshButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mapView.setMapCenter(mapView.getMapLocation());
            }
        });
        addView(refreshButton);
    }

    public void setLocationVisibility(boolean visible) {
        locationButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setLocationButton(CtripMapLatLng location) {
        this.location = location;
    }

    public void setRefreshVisibility(boolean visible) {
        refreshButton.setVisibility(visible ? VISIBLE : GONE);
    }
}
