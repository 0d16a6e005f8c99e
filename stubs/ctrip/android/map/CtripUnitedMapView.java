/* Stand-in for the host app's map view ctrip.android.map.CtripUnitedMapView (not part of this module; a map renderer is not rebuilt): a plain panel that keeps the map's center, zoom and markers and shows them as text, with a nav bar and a tool bar. It reports itself loaded right after a load listener is set, and every center change to the status listener. */
package ctrip.android.map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ctrip.android.map.model.CMapProperty;

import java.util.ArrayList;
import java.util.List;

public class CtripUnitedMapView extends FrameLayout {

    public class MapMarker {
        private final CtripMapMarkerModel icon;
        private final CtripMapMarkerModel bubble;
        private boolean bubbleShown;

        MapMarker(CtripMapMarkerModel icon, CtripMapMarkerModel bubble) {
            this.icon = icon;
            this.bubble = bubble;
        }

        public void showBubble() {
            bubbleShown = true;
            render();
        }
    }

    private final CMapProps props;
    private final TextView mapText;
    private final CtripMapNavBarView navBarView;
    private final CtripMapToolBarView toolBarView;
    private final List<MapMarker> markers = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CtripMapLatLng center;
    private OnMapStatusChangeListener statusChangeListener;
    private boolean scaleControl;
    private boolean compass;

    public CtripUnitedMapView(Context context, AttributeSet attrs, CMapProps props) {
        super(context, attrs);
        this.props = props != null ? props : new CMapProps();
        this.center = this.props.getMapLatLng();
        mapText = new TextView(context);
        mapText.setGravity(Gravity.CENTER);
        addView(mapText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        navBarView = new CtripMapNavBarView(context);
        addView(navBarView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));
        toolBarView = new CtripMapToolBarView(context, this);
        addView(toolBarView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        render();
    }

    public void enableMapScaleControl(boolean enable) {
        scaleControl = enable;
        render();
    }

    public void setCompassEnable(boolean enable) {
        compass = enable;
        render();
    }

    public CtripMapNavBarView getMapNavBarView() {
        return navBarView;
    }

    public CtripMapToolBarView getMapToolBarView() {
        return toolBarView;
    }

    public void setNavBarVisibility(boolean visible) {
        navBarView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setToolBarVisibility(boolean visible) {
        toolBarView.setVisibility(visible ? VISIBLE : GONE);
    }

    /** Where the user is: the point the map was opened at (null when it was opened without one). */
    public CtripMapLatLng getMapLocation() {
        return props.getMapLatLng();
    }

    public void setMapLoadedCallbackListener(final OnMapLoadedCallback callback) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapLoaded();
                }
            });
        }
    }

    public void setOnMapClickListener(final OnMapTouchListener listener) {
        setOnClickListener(listener == null ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMapTouch(center);
            }
        });
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        this.statusChangeListener = listener;
    }

    public void getMapProperties(OnMapPropertiesGetListener listener) {
        if (listener != null) {
            listener.onMapPropertiesGet(center == null ? null
                    : new CMapProperty(new CtripMapLatLng(center.getCoordinateType(), center.getLatitude(), center.getLongitude())));
        }
    }

    public void setMapCenter(CtripMapLatLng latLng) {
        if (latLng == null) {
            return;
        }
        center = latLng;
        render();
        if (statusChangeListener != null) {
            statusChangeListener.onMapCenterChange(latLng);
        }
    }

    public MapMarker addMarker(CtripMapMarkerModel model, OnClickListener clickListener) {
        MapMarker marker = new MapMarker(model, null);
        markers.add(marker);
        render();
        return marker;
    }

    public MapMarker addMarkerWithBubble(CtripMapMarkerModel icon, CtripMapMarkerModel bubble, OnClickListener markerClick, OnClickListener bubbleClick) {
        MapMarker marker = new MapMarker(icon, bubble);
        markers.add(marker);
        render();
        return marker;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        markers.clear();
    }

    private void render() {
        StringBuilder text = new StringBuilder("Map");
        text.append(center == null ? " (no center)" : " centre " + center);
        text.append(" zoom ").append(props.getInitalZoomLevel());
        if (scaleControl) {
            text.append(" [scale]");
        }
        if (compass) {
            text.append(" [compass]");
        }
        for (MapMarker marker : markers) {
            text.append("\nmarker ").append(marker.icon.mCoordinate);
            if (marker.bubbleShown && marker.bubble != null && marker.bubble.mTitle != null) {
                text.append(": ").append(marker.bubble.mTitle);
            }
        }
        mapText.setText(text);
    }
}
