/*
 * Native side of a bridge between a map page in a WebView and its activity. The page calls the
 * JavascriptInterface methods to read marker data by index and to report load, failure, click and
 * center changes. Native code drives the page by loading javascript: URLs. Page callbacks run on
 * the WebView's bridge thread, so the ones that load URLs post their work with
 * ThreadUtils.runOnUiThread. When the owning activity is a LocationChooseActivity, load and center
 * changes trigger its POI list refresh through a needRefresh gate.
 */
package ctrip.android.imkit.location;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import ctrip.android.imkit.location.base.CtripLatLng;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.utils.ThreadUtils;
import ctrip.android.view.h5.view.CtripWebView;
import ctrip.base.component.dialog.CtripDialogExchangeModel;
import ctrip.base.component.dialog.CtripDialogManager;
import ctrip.base.component.dialog.CtripDialogType;

import java.util.List;
import java.util.Locale;

public final class MapDataDao {
    private static final String DIALOG_NO_NETWORK = "dialog_no_network";
    private FragmentActivity context;
    private CtripWebView webView;
    private List<POIInfo> mapItems;

    /**
     * Decides both whether marker 0 opens on load and whether the page allows markers to be
     * clicked.
     */
    private boolean needInfoWindow;

    private CtripLatLng mapCenter;

    public MapDataDao(FragmentActivity context, CtripWebView webView, List<POIInfo> mapItems, boolean needInfoWindow) {
        this.context = context;
        this.webView = webView;
        this.mapItems = mapItems;
        this.needInfoWindow = needInfoWindow;
    }


    @JavascriptInterface
    public void onMapLoaded() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // Markers are added first, then the first one's window is opened if wanted,
                    // then the map recenters on the first item at zoom 13.
                    webView.loadUrl("javascript:addIMMarker()");
                    if (needInfoWindow){
                        webView.loadUrl("javascript:performClickMarker(0)");
                    }
                    if (mapItems != null && mapItems.size() >0 && mapItems.get(0) != null) {
                        setMapCenterAndZoom(mapItems.get(0).latitude, mapItems.get(0).longitude, 13);
                        refreshPoiList();
                    }
                }
            }
        });
    }

    private void refreshPoiList() {
        if (context != null && context instanceof LocationChooseActivity){
            LocationChooseActivity activity = (LocationChooseActivity)context;
            // While needRefresh is false a request only sets it and returns, so one request is
            // skipped; after that each request refreshes the list with empty arguments.
            if (!activity.needRefresh){
                activity.needRefresh = true;
                return;
            }
            activity.refreshPoiList(null, "", "");
        }
    }

    @JavascriptInterface
    public void onMapLoadFailed(){
        LogUtil.d("MapDataDao", "onMapLoadFailed");
        CtripDialogExchangeModel.CtripDialogExchangeModelBuilder dialogModel = new CtripDialogExchangeModel.CtripDialogExchangeModelBuilder(
                CtripDialogType.SINGLE, DIALOG_NO_NETWORK);
        dialogModel.setDialogTitle("无网络连接");
        dialogModel.setDialogContext("无网络连接");
        dialogModel.setPostiveText("我知道了");
        dialogModel.setSpaceable(false);
        dialogModel.setBackable(false);
        // A single-button dialog that cannot be closed with back, shown on the activity's fragment
        // manager.
        CtripDialogManager.showDialogFragment(context.getSupportFragmentManager(), dialogModel.creat(), null, context);
    }

    @JavascriptInterface
    public int getDataSize() {
        // A null list reports 0 items to the page.
        return mapItems ==null?0:mapItems.size();
    }

    @JavascriptInterface
    public String getItemName(int index) {
        String name = "";
        // Out-of-range indexes give an empty string. Example: title A&B with no subtitle gives a
        // div with a title span holding A&amp;B and no desc span.
        if (index >= 0 && index < mapItems.size()) {
            POIInfo poiInfo = mapItems.get(index);
            StringBuffer sb = new StringBuffer();
            sb.append("<div class=\"tips_poi multi\"><span class=\"title\">");
            // 标题和描述作为HTML插入页面，需要转义
            if (!TextUtils.isEmpty(poiInfo.title)) sb.append(TextUtils.htmlEncode(poiInfo.title));
            sb.append("</span>");
            if (!TextUtils.isEmpty(poiInfo.subTitle)) sb.append("<span class=\"desc\">").append(TextUtils.htmlEncode(poiInfo.subTitle)).append("</span>");
            sb.append("</div>");
            name = sb.toString();
        }
        return name;
    }

    @JavascriptInterface
    public double getItemLat(int index) {
        double lat = 0;
        // Out-of-range indexes return 0, and getItemLon does the same for longitude.
        if (index >= 0 && index < mapItems.size()) {
            lat = mapItems.get(index).latitude;
        }
        return lat;
    }

    @JavascriptInterface
    public double getItemLon(int index) {
        double lon = 0;
        if (index >= 0 && index < mapItems.size()) {
            lon = mapItems.get(index).longitude;
        }
        return lon;
    }

    @JavascriptInterface
    public String getMarkerIcon(int index) {
        // Every index gets the same bundled asset icon.
        return "file:///android_asset/ico_map_locate.png";
    }

    @JavascriptInterface
    public boolean markerClickable() {
        return needInfoWindow;
    }

    @JavascriptInterface
    public void searchOnScreenMapBy(double lat, double lon, double radius) {
    }

    @JavascriptInterface
    public void onMarkerClicked(final int position) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (webView != null) {
                    // The page reports a click, and native code sends back the click action for
                    // that position on the UI thread.
                    webView.loadUrl(String.format(Locale.getDefault(), "javascript:performClickMarker(%d)", position));
                }
            }
        });
    }

    @JavascriptInterface
    public void onMapCenterChanged(final double lat, final double lon) {
        // Stores the new center as a GPS-type point, then goes through the same refresh gate as
        // the load callback.
        mapCenter = new CtripLatLng(lat, lon, CtripLatLng.CTLatLngType.GPS);
        refreshPoiList();
    }

    @JavascriptInterface
    public void onMapZoomChanged(final int zoom) {
    }

    private void zoomToSpan(double latMin,double lonMin,double latMax,double lonMax){
        if (webView!=null) {
            webView.loadUrl("javascript:zoomToSpan(" + latMin + "," + lonMin + "," + latMax + "," + lonMax + ")");
        }
    }


    public void setMapCenterAndZoom(final double lat, final double lon, final int zoom) {
        if (webView != null) {
            // mapCenter changes only when a WebView exists, so getMapCenter keeps the old value
            // otherwise.
            mapCenter = new CtripLatLng(lat, lon, CtripLatLng.CTLatLngType.GPS);
            webView.loadUrl("javascript:setMapCenterAndZoom(" + lat + "," + lon + "," + zoom + ")");
        }
    }

    public CtripLatLng getMapCenter(){
        // Null until a center is first set from either side.
        return mapCenter;
    }

    public void popupFirstName(){
        if (webView != null) {
            // Sends the same first-marker click that onMapLoaded sends when info windows are
            // wanted.
            webView.loadUrl("javascript:performClickMarker(0)");
        }
    }

    public interface DataRefreshListener {
        void onResult(List<POIInfo> result);
    }


}
