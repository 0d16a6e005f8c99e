/*
 * Wraps a set of chat-service HTTP calls. Each static method builds a parameter map and posts it
 * through the shared IMHttpClientManager, passing 5*3000 (15000) as the last argument. An
 * anonymous IMResultCallBack then parses the JSON reply and hands a typed result to the caller's
 * callback. Every reply path checks the caller's callback for null first, so callers may pass
 * null. A transport failure or a null body is reported as FAILED with the transport's exception,
 * but what counts as an empty result differs per method. getNearbyPOI also reads and writes paging
 * state held as statics on LocationChooseActivity, so each page request depends on the reply
 * stored before it.
 */
package ctrip.android.imkit.service;

import android.text.TextUtils;

import ctrip.android.imkit.location.LocationChooseActivity;
import ctrip.android.imkit.location.POIInfo;
import ctrip.android.imkit.location.base.CtripLatLng;
import ctrip.android.imkit.viewmodel.CarTipModel;
import ctrip.android.imkit.viewmodel.ChatOPStatusModel;
import ctrip.android.imkit.widget.ChatNickSettingLayout;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.config.IMUrlConfig;
import ctrip.android.kit.utils.LocaleUtil;
import ctrip.geo.convert.GeoType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMKitServiceManager {
    /**
     * Fetches the status of every chat partner with an empty request body; on SUCCESS the callback
     * gets a List of ChatOPStatusModel.
     */
    public static void getAllOPStatus(final IMResultCallBack iMResultCallBack) {
        String formatUrl = IMUrlConfig.getAllOPStatusURL();
        HashMap<String, Object> params = new HashMap<>();
        IMHttpClientManager.instance().asyncPostRequest(formatUrl, params, new IMResultCallBack() {
            public void onResult(ErrorCode errorCode, Object response, Exception exception) {
                handleOPStatusResponse(errorCode, (JSONObject)response, exception);
            }

            public void handleOPStatusResponse(ErrorCode errorCode, JSONObject response, Exception exception) {
                if (errorCode == ErrorCode.SUCCESS && response != null) {
                    JSONArray statusListJson = response.optJSONArray("statusList");

                    // An absent or empty statusList is reported as FAILED with a synthetic "array
                    // null" exception, not as an empty success.
                    if (statusListJson != null && statusListJson.length() > 0) {
                        List<ChatOPStatusModel> statuses = new ArrayList<>();

                        for (int i = 0; i < statusListJson.length(); i ++) {
                            JSONObject statusJson = statusListJson.optJSONObject(i);
                            if (statusJson != null) {
                                ChatOPStatusModel statusModel = new ChatOPStatusModel();
                                statusModel.setPartnerID(statusJson.optString("partnerId"));
                                JSONObject statusDetail = statusJson.optJSONObject("status");
                                // Entries without a nested status object are dropped, so a
                                // statusList of three with one such entry yields two models. If
                                // every entry is dropped, the callback still gets SUCCESS with an
                                // empty list.
                                if (statusDetail != null) {
                                    statusModel.setStatus(statusDetail.optString("status"));
                                    statusModel.setCategory(statusDetail.optString("identity"));
                                    statuses.add(statusModel);
                                }
                            }
                        }

                        if (iMResultCallBack != null) {
                            iMResultCallBack.onResult(ErrorCode.SUCCESS, statuses, null);
                        }

                    } else {
                        if (iMResultCallBack != null) {
                            iMResultCallBack.onResult(ErrorCode.FAILED, null, new Exception("array null"));
                        }
                    }




                } else {
                    if (iMResultCallBack != null) {
                        iMResultCallBack.onResult(ErrorCode.FAILED, null, exception);
                    }
                }
            }
        }, 5*3000);
    }

    /**
     * Requests suggested nicknames, sending size as the request's size parameter; on SUCCESS the
     * callback gets an ArrayList of strings.
     */
    public static void getRecNickName(int size, final IMResultCallBack<ArrayList<String>> iMResultCallBack) {
        String formatUrl = IMUrlConfig.getRecNickNameURL();
        HashMap<String, Object> params = new HashMap<>();
        params.put("size", size);
        IMHttpClientManager.instance().asyncPostRequest(formatUrl, params, new IMResultCallBack() {
            public void onResult(ErrorCode errorCode, Object response, Exception exception) {
                handleNickNameResponse(errorCode, (JSONObject)response, exception);
            }

            public void handleNickNameResponse(ErrorCode errorCode, JSONObject response, Exception exception) {
                if (errorCode == ErrorCode.SUCCESS && response != null) {
                    JSONArray nickListJson = response.optJSONArray("nickNameList");

                    // As with statuses, an absent or empty nickNameList is a FAILED result
                    // carrying an "array null" exception.
                    if (nickListJson != null && nickListJson.length() > 0) {
                        ArrayList<String> lists = new ArrayList<>();
                        for (int i = 0; i < nickListJson.length(); i ++) {
                            String nick = nickListJson.optString(i);
                            // Empty strings are skipped, so the list can be shorter than the
                            // array, or even empty, while still reported as SUCCESS.
                            if (!TextUtils.isEmpty(nick)) {
                                lists.add(nick);
                            }
                        }

                        if (iMResultCallBack != null) {
                            iMResultCallBack.onResult(ErrorCode.SUCCESS, lists, null);
                        }

                    } else {
                        if (iMResultCallBack != null) {
                            iMResultCallBack.onResult(ErrorCode.FAILED, null, new Exception("array null"));
                        }
                    }
                } else {
                    if (iMResultCallBack != null) {
                        iMResultCallBack.onResult(ErrorCode.FAILED, null, exception);
                    }
                }
            }
        }, 5*3000);
    }

    /**
     * Submits nick as the new nickname. SUCCESS here only means the server answered; the server's
     * verdict travels in the SubmitResult fields.
     */
    public static void submitNickName(String nick, final IMResultCallBack<ChatNickSettingLayout.SubmitResult> iMResultCallBack) {
        String formatUrl = IMUrlConfig.getSubmitNickURL();
        HashMap<String, Object> params = new HashMap<>();
        params.put("nickName", nick);//昵称
        IMHttpClientManager.instance().asyncPostRequest(formatUrl, params, new IMResultCallBack() {
            public void onResult(ErrorCode errorCode, Object response, Exception exception) {
                handleSubmitNickResponse(errorCode, (JSONObject)response, exception);
            }

            public void handleSubmitNickResponse(ErrorCode errorCode, JSONObject response, Exception exception) {
                if (errorCode == ErrorCode.SUCCESS && response != null) {
                    ChatNickSettingLayout.SubmitResult submitResult = new ChatNickSettingLayout.SubmitResult();
                    // reasonCode falls back to -1 and msg to an empty string when the reply lacks
                    // them.
                    submitResult.resultCode = response.optInt("reasonCode", -1);
                    submitResult.resultMsg = response.optString("msg");
                    if (iMResultCallBack != null) {
                        iMResultCallBack.onResult(ErrorCode.SUCCESS, submitResult, null);
                    }
                } else {
                    if (iMResultCallBack != null) {
                        iMResultCallBack.onResult(ErrorCode.FAILED, null, exception);
                    }
                }
            }
        }, 5*3000);
    }

    /**
     * Fetches car tips. Unlike the status and nickname calls, an absent or empty winfos array
     * still yields SUCCESS, with an empty list.
     */
    public static void getCarTips(final IMResultCallBack<List<CarTipModel>> iMResultCallBack) {
        String formatUrl = IMUrlConfig.getCarTipUrl();
        HashMap<String, Object> params = new HashMap<>();
        IMHttpClientManager.instance().asyncPostRequest(formatUrl, params, new IMResultCallBack() {
            public void onResult(ErrorCode errorCode, Object response, Exception exception) {
                handleCarTipsResponse(errorCode, (JSONObject)response, exception);
            }

            public void handleCarTipsResponse(ErrorCode errorCode, JSONObject response, Exception exception) {
                if (errorCode == ErrorCode.SUCCESS && response != null) {
                    JSONArray tipArray = response.optJSONArray("winfos");
                    List<CarTipModel> tips = new ArrayList<>();
                    if (tipArray != null && tipArray.length() > 0) {
                        for (int i = 0; i < tipArray.length(); i ++) {
                            JSONObject tipJson = tipArray.optJSONObject(i);
                            if (tipJson != null) {
                                CarTipModel tipModel = new CarTipModel();
                                // Sequence defaults to -1 when the entry lacks it.
                                tipModel.sequence = tipJson.optInt("Sequence", -1);
                                tipModel.tip = tipJson.optString("wordTag");
                                tipModel.detail = tipJson.optString("wordInfo");
                                tips.add(tipModel);
                            }
                        }
                    }
                    // Sorting uses CarTipModel's natural ordering; lists of zero or one item are
                    // passed on as built.
                    if (tips != null && tips.size() > 1) {
                        Collections.sort(tips);
                    }
                    if (iMResultCallBack != null) {
                        iMResultCallBack.onResult(ErrorCode.SUCCESS, tips, null);
                    }
                } else {
                    if (iMResultCallBack != null) {
                        iMResultCallBack.onResult(ErrorCode.FAILED, null, exception);
                    }
                }
            }
        }, 5*3000);
    }

    /**
     * Asks the server for places around center, optionally matching keyword. The callback gets
     * SUCCESS with a list whose first entry, when it has a title, is the center itself (named by
     * name and address when both are given, else by the server's currentAddress), or FAILED with a
     * null list. Every place takes the center's coordinate type. The paging state is read from and
     * written back to LocationChooseActivity. Returns the request tag, or null when center is null.
     */
    public static String getNearbyPOI(final CtripLatLng center, final String keyword, String cityName, final String name,
                                      final String address, final IMResultCallBack<List<POIInfo>> iMResultCallBack) {
        // A null center returns null at once and sends no request, so the callback is never
        // invoked.
        if (center == null) {
            return null;
        }
        // Maps the center's coordinate type to a geo system: GPS to WGS84, BAIDU to BD09, and any
        // other type to GCJ02.
        final GeoType geoType = center.mCTLatLngType == CtripLatLng.CTLatLngType.GPS ? GeoType.WGS84
                : center.mCTLatLngType == CtripLatLng.CTLatLngType.BAIDU ? GeoType.BD09 : GeoType.GCJ02;
        HashMap<String, Object> params = new HashMap<>();
        params.put("latitude", center.latitude);
        params.put("longitude", center.longitude);
        params.put("cityName", cityName);
        // The server gets type 2 only for WGS84; BD09 and GCJ02 both send 1.
        params.put("type", geoType == GeoType.WGS84 ? 2 : 1);
        params.put("radius", 4000);
        params.put("keyword", keyword);
        // Both paging cursors come from the static fields that setServiceTag updates after each
        // reply, so the page requested depends on the last reply stored there.
        params.put("baiduPageNo", LocationChooseActivity.BAIDU_PAGE_NO);
        params.put("gooleNextPageToken", LocationChooseActivity.GOOGLE_TOKEN);
        params.put("language", LocaleUtil.getDefaultLocale());
        params.put("buName", "basebiz");
        return IMHttpClientManager.instance().asyncPostRequest(IMUrlConfig.getNearbyPOIUrl(), params, new IMResultCallBack<JSONObject>() {
            public void onResult(ErrorCode errorCode, JSONObject response, Exception exception) {
                if (errorCode != ErrorCode.SUCCESS || response == null) {
                    if (iMResultCallBack != null) {
                        iMResultCallBack.onResult(ErrorCode.FAILED, null, exception);
                    }
                    return;
                }
                List<POIInfo> places = new ArrayList<>();
                POIInfo first = new POIInfo();
                first.from = geoType;
                // The caller's name and address are used only when both are non-empty. Otherwise
                // the server's currentAddress describes the center; if that object is absent, the
                // first entry keeps no title and is left out below.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(address)) {
                    JSONObject current = response.optJSONObject("currentAddress");
                    if (current != null) {
                        // optDouble yields NaN when lat or lon is missing. This branch fills
                        // vicinity but never subTitle.
                        first.latitude = current.optDouble("lat");
                        first.longitude = current.optDouble("lon");
                        first.placeID = current.optString("placeId");
                        first.title = current.optString("formattedAddress");
                        first.vicinity = current.optString("vicinity");
                    }
                } else {
                    first.latitude = center.latitude;
                    first.longitude = center.longitude;
                    first.title = name;
                    first.subTitle = address;
                }
                if (!TextUtils.isEmpty(first.title)) {
                    places.add(first);
                }
                // Non-object entries in poiList are skipped. An absent poiList leaves only the
                // first entry, if it was added.
                JSONArray poiList = response.optJSONArray("poiList");
                for (int i = 0; poiList != null && i < poiList.length(); i++) {
                    JSONObject item = poiList.optJSONObject(i);
                    if (item != null) {
                        POIInfo poi = new POIInfo();
                        poi.latitude = item.optDouble("lat");
                        poi.longitude = item.optDouble("lon");
                        poi.placeID = item.optString("placeId");
                        poi.title = item.optString("name");
                        poi.subTitle = item.optString("formattedAddress");
                        poi.url = item.optString("url");
                        poi.vicinity = item.optString("vicinity");
                        poi.from = geoType;
                        places.add(poi);
                    }
                }
                String token = response.optString("googleNextPageToken");
                // Stores paging for the next call. The stored Baidu page is the reply's
                // baiduPageNo plus one: page 2 stores 3, and a missing value stores 1. More pages
                // are assumed when haveNextPage is true or a non-empty Google token came back.
                LocationChooseActivity.setServiceTag(keyword, response.optInt("baiduPageNo") + 1, token,
                        response.optBoolean("haveNextPage") || !TextUtils.isEmpty(token));
                if (iMResultCallBack != null) {
                    iMResultCallBack.onResult(ErrorCode.SUCCESS, places, null);
                }
            }
        }, 5*3000);
    }

    /**
     * Asks the server to sign a static map image of the point. The callback always gets a URL:
     * the signed one on SUCCESS, the unsigned one with FAILED.
     */
    public static void getGoogleStaticMap(double latitude, double longitude, final IMResultCallBack<String> iMResultCallBack) {
        // Asks for a 400x240 PNG roadmap at zoom 16 with a marker on the point. Coordinates use
        // Java's default double formatting, so 31.2 and 121.5 give center=31.2,121.5.
        String request = "/maps/api/staticmap?size=400x240&maptype=roadmap&center=" + latitude + "," + longitude
                + "&zoom=16&format=png&markers=" + latitude + "," + longitude + "&language=" + LocaleUtil.getDefaultLocale();
        // Kept as the URL the callback gets when signing fails or returns no URL.
        final String unsignedUrl = "https://maps.google.com" + request;
        HashMap<String, Object> params = new HashMap<>();
        params.put("type", "staticmap");
        params.put("channel", "BASEBIZ_B");
        // Only the path and query are sent for signing; the host is not part of it.
        params.put("staticUrl", request);
        IMHttpClientManager.instance().asyncPostRequest(IMUrlConfig.getGoogleStaticMapUrl(), params, new IMResultCallBack<JSONObject>() {
            public void onResult(ErrorCode errorCode, JSONObject response, Exception exception) {
                // With no callback the reply is ignored.
                if (iMResultCallBack == null) {
                    return;
                }
                // Signing counts as successful only when the body's own statusCode is 200, on top
                // of transport SUCCESS. A missing statusCode reads as 0 and takes the FAILED
                // branch.
                if (errorCode == ErrorCode.SUCCESS && response != null && response.optInt("statusCode") == 200) {
                    String url = response.optString("signatureUrl");
                    // An empty signatureUrl still reports SUCCESS, but with the unsigned URL.
                    iMResultCallBack.onResult(ErrorCode.SUCCESS, TextUtils.isEmpty(url) ? unsignedUrl : url, null);
                } else {
                    iMResultCallBack.onResult(ErrorCode.FAILED, unsignedUrl, exception);
                }
            }
        }, 5*3000);
    }
}
