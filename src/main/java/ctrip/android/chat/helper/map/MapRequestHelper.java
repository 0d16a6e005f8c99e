/*
 * Fetches nearby points of interest and static map image URLs through asynchronous posts on
 * IMHttpClientManager. Each post passes a 15000 timeout argument and an anonymous callback that
 * parses the JSON reply and reports to the caller's IMResultCallBack. searchNearbyPoi reads paging
 * values from static fields of LocChooseActivity before the request. After a successful reply it
 * hands the next paging values back through LocChooseActivity.setPendingLocation, so state there
 * links successive searches. loadStaticMap gives the caller a URL in every reply branch, falling
 * back to a locally built one when the server supplies no signed one.
 */
package ctrip.android.chat.helper.map;

import android.text.TextUtils;

import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.config.IMUrlConfig;
import ctrip.android.kit.utils.LocaleUtil;
import ctrip.android.map.CtripMapLatLng;
import ctrip.geo.convert.GeoType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapRequestHelper {

    /**
     * Searches POIs around the given point.
     * @param centerLatLng search center
     * @param keyword
     * @param cityName
     * @param iResultCallBack (call back list first element may be the current location)
     * @return request String
     */
    public static String searchNearbyPoi(final CtripMapLatLng centerLatLng,
                                         final String keyword,
                                         String cityName,
                                         final String address,
                                         final String name,
                                         final IMResultCallBack<List<PoiItem>> iResultCallBack) {
        // Returns null, without ever calling the callback, when there is no center or its
        // coordinate type is UNKNOWN.
        if (centerLatLng == null || centerLatLng.getCoordinateType() == GeoType.UNKNOWN) {
            return null;
        }
        final String nearbyPOIUrl = IMUrlConfig.getNearbyPOIUrl();
        HashMap<String, Object> map = new HashMap<>();
        map.put("latitude", centerLatLng.getLatitude());
        map.put("longitude", centerLatLng.getLongitude());
        map.put("cityName", cityName);
        // WGS84 is sent as 2 and every other type is sent as 1; UNKNOWN cannot reach this point
        // because it was rejected above.
        map.put("type", centerLatLng.getCoordinateType() == GeoType.WGS84 ? 2 : 1);
        map.put("radius", 4000);
        map.put("keyword", keyword);
        // Paging inputs come from LocChooseActivity's static fields poiRadius and sLocationDetail,
        // under the keys baiduPageNo and gooleNextPageToken.
        map.put("baiduPageNo", LocChooseActivity.poiRadius);
        map.put("gooleNextPageToken", LocChooseActivity.sLocationDetail);
        map.put("language", LocaleUtil.getDefaultLocale());
        map.put("buName", "basebiz");
        // The value returned by asyncPostRequest is passed straight back to the caller, while the
        // parsed results arrive later through iResultCallBack.
        return IMHttpClientManager.instance().asyncPostRequest(nearbyPOIUrl,
                map, new IMResultCallBack<JSONObject>() {

                    @Override
                    public void onResult(ErrorCode errorCode, JSONObject response, Exception exception) {
                        handleResult(errorCode, response, exception);
                    }

                    public void handleResult(ErrorCode errorCode, JSONObject response, Exception exception) {
                        // Success needs both a SUCCESS code and a non-null body; otherwise the
                        // caller gets FAILED with a null list and the transport's exception.
                        if (errorCode == ErrorCode.SUCCESS && response != null) {
                            List<PoiItem> tempList = new ArrayList<>();
                            // The first list entry describes the current location and carries the
                            // center's coordinate type, as every POI built below does.
                            PoiItem first = new PoiItem();
                            first.geoType = centerLatLng.getCoordinateType();
                            // When the caller supplied both address and name, the entry is built
                            // from them and the center point. If either is empty, it comes from
                            // the response's currentAddress object instead and is left unfilled if
                            // that object is absent.
                            if (TextUtils.isEmpty(address) || TextUtils.isEmpty(name)) {
                                JSONObject jsonObject = response.optJSONObject("currentAddress");
                                if (jsonObject != null) {
                                    first.latitude = jsonObject.optDouble("lat");
                                    first.longitude = jsonObject.optDouble("lon");
                                    first.placeId = jsonObject.optString("placeId");
                                    first.name = jsonObject.optString("formattedAddress");
                                    first.vicinity = jsonObject.optString("vicinity");
                                }
                            } else {
                                first.latitude = centerLatLng.getLatitude();
                                first.longitude = centerLatLng.getLongitude();
                                first.name = address;
                                first.address = name;
                            }
                            // The current-location entry is kept only if its name is non-empty.
                            // For example, a currentAddress without formattedAddress yields an
                            // empty string from optString, so the list starts directly with the
                            // POIs.
                            if (!TextUtils.isEmpty(first.name)) {
                                tempList.add(first);
                            }

                            JSONArray jsonArray = response.optJSONArray("poiList");
                            if (jsonArray != null && jsonArray.length() > 0) {
                                // Each non-null object in poiList becomes one PoiItem in server
                                // order, and null slots are skipped. Missing fields come back from
                                // the opt getters as NaN for coordinates and as empty strings for
                                // text.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject item = jsonArray.optJSONObject(i);
                                    if (item != null) {
                                        PoiItem poiItem = new PoiItem();
                                        poiItem.latitude = item.optDouble("lat");
                                        poiItem.longitude = item.optDouble("lon");
                                        poiItem.placeId = item.optString("placeId");
                                        poiItem.name = item.optString("name");
                                        poiItem.address = item.optString("formattedAddress");
                                        poiItem.url = item.optString("url");
                                        poiItem.vicinity = item.optString("vicinity");
                                        poiItem.geoType = centerLatLng.getCoordinateType();
                                        tempList.add(poiItem);
                                    }
                                }
                            }

                            // The next page number is the reply's baiduPageNo plus one, so a
                            // missing value reads as 0 and gives 1. More pages are flagged if
                            // haveNextPage is true or a non-empty googleNextPageToken came back.
                            boolean haveNextPage = response.optBoolean("haveNextPage");
                            int async = response.optInt("baiduPageNo") + 1;
                            String sync = response.optString("googleNextPageToken");
                            boolean newNextPage = haveNextPage || !TextUtils.isEmpty(sync);
                            // The keyword and next-page values reach LocChooseActivity before the
                            // caller's callback runs, so that state is already in place when the
                            // caller handles the list.
                            LocChooseActivity.setPendingLocation(keyword, async, sync, newNextPage);
                            if (iResultCallBack != null) {
                                iResultCallBack.onResult(ErrorCode.SUCCESS, tempList, null);
                            }
                        } else {
                            if (iResultCallBack != null) {
                                iResultCallBack.onResult(ErrorCode.FAILED, null, exception);
                            }
                        }
                    }
                }, 15000);
    }

    /**
     * Asks the server to turn a static map request for one point into a URL and reports that URL
     * through iResultCallBack; even a FAILED result still carries a fallback URL.
     */
    public static void loadStaticMap(double cLatitude,
                                     double cLongitude,
                                     final IMResultCallBack<String> iResultCallBack) {
        final String googleStaticMapUrl = IMUrlConfig.getGoogleStaticMapUrl();
        HashMap<String, Object> params = new HashMap<>();
        // The path centers the map on the given point, places one marker at that same point, fixes
        // the size, zoom 16 and PNG format, and appends the default locale. Doubles are
        // concatenated with Java's default formatting, so 31.2 and 121.5 give center=31.2,121.5.
        String request = "/maps/api/staticmap?size=400x240&maptype=roadmap&center=" + cLatitude + "," + cLongitude +
                "&zoom=16&format=png&markers=icon:http://pic.example/platform/h5/service/map_address3.png|" + cLatitude + "," + cLongitude +
                "&language=" + LocaleUtil.getDefaultLocale();
        // The same path on the public map host serves as the fallback URL in every branch below.
        final String absoluteRequest = "https://maps.google.com" + request;
        params.put("type", "staticmap");
        params.put("channel", "BASEBIZ_B");
        // The server receives only the relative path under staticUrl, together with fixed type and
        // channel values.
        params.put("staticUrl", request);

        IMHttpClientManager.instance().asyncPostRequest(googleStaticMapUrl,
                params, new IMResultCallBack<JSONObject>() {

                    @Override
                    public void onResult(ErrorCode errorCode, JSONObject response, Exception exception) {
                        handleResult(errorCode, response, exception);
                    }

                    public void handleResult(ErrorCode errorCode, JSONObject response, Exception exception) {
                        if (errorCode == ErrorCode.SUCCESS && response != null) {
                            // A transport success is not enough: the body's statusCode must equal
                            // 200. Only then is its signatureUrl used, unless that is empty.
                            if (response.optInt("statusCode") == 200) {
                                String url = response.optString("signatureUrl");
                                if (TextUtils.isEmpty(url)) {
                                    url = absoluteRequest;
                                }
                                if (iResultCallBack != null) {
                                    iResultCallBack.onResult(ErrorCode.SUCCESS, url, null);
                                }
                            } else {
                                // A statusCode other than 200 reports FAILED but still passes the
                                // unsigned URL, with no exception.
                                if (iResultCallBack != null) {
                                    iResultCallBack.onResult(ErrorCode.FAILED, absoluteRequest, null);
                                }
                            }
                        } else {
                            // On transport failure the unsigned URL is passed along with the
                            // transport's exception.
                            if (iResultCallBack != null) {
                                iResultCallBack.onResult(ErrorCode.FAILED, absoluteRequest, exception);
                            }
                        }
                    }
                }, 15000);
    }
}
