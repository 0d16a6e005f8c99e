/* Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapView (not part of this module; no map is rendered): a plain panel that shows its BaiduMap's state as text, with the info window's view on top. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MapView extends FrameLayout {

    private final TextView mapText;
    private final BaiduMap map;
    private View infoWindowView;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE8F0E0);
        mapText = new TextView(context);
        mapText.setGravity(Gravity.CENTER);
        mapText.setTextColor(0xFF333333);
        addView(mapText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        map = new BaiduMap(this);
        map.redraw();
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * Both control toggles do nothing in this stub; in the Baidu SDK they show or hide the scale
     * bar and the zoom buttons.
     */
    public void showScaleControl(boolean show) {
    }

    public void showZoomControls(boolean show) {
    }

    void setMapText(CharSequence text) {
        mapText.setText(text);
    }

    void showInfoWindow(InfoWindow window) {
        if (infoWindowView != null) {
            removeView(infoWindowView);
            infoWindowView = null;
        }
        if (window != null && window.view != null) {
            infoWindowView = window.view;
            if (infoWindowView.getParent() instanceof ViewGroup) {
                ((ViewGroup) infoWindowView.getParent()).removeView(infoWindowView);
            }
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            params.bottomMargin = Math.max(0, -window.yOffset) * 2;
            addView(infoWindowView, params);
            if (window.listener != null) {
                final InfoWindow.OnInfoWindowClickListener listener = window.listener;
                infoWindowView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onInfoWindowClick();
                    }
                });
            }
        }
    }

    /**
     * onResume and onPause are empty here; in the Baidu SDK they resume and pause the map's
     * rendering.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.stop();
    }
}
