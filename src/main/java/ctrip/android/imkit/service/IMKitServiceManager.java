package ctrip.android.imkit.service;

import android.text.TextUtils;

import ctrip.android.imkit.viewmodel.CarTipModel;
import ctrip.android.imkit.viewmodel.ChatOPStatusModel;
import ctrip.android.imkit.widget.ChatNickSettingLayout;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.config.IMUrlConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IMKitServiceManager {
    /**
     * Asks the server for the partners' OP statuses. The callback gets SUCCESS with a list of
     * ChatOPStatusModel, or FAILED with a null result. A missing or empty "statusList" counts as
     * FAILED, not as an empty success.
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

                    if (statusListJson != null && statusListJson.length() > 0) {
                        List<ChatOPStatusModel> statuses = new ArrayList<>();

                        for (int i = 0; i < statusListJson.length(); i ++) {
                            JSONObject statusJson = statusListJson.optJSONObject(i);
                            if (statusJson != null) {
                                ChatOPStatusModel statusModel = new ChatOPStatusModel();
                                // optString gives "" for absent keys, so the model fields are
                                // never null here.
                                statusModel.setPartnerID(statusJson.optString("partnerId"));
                                JSONObject statusDetail = statusJson.optJSONObject("status");
                                if (statusDetail != null) {
                                    statusModel.setStatus(statusDetail.optString("status"));
                                    statusModel.setCategory(statusDetail.optString("identity"));
                                    // An entry is added only when it has a "status" object, so
                                    // entries without one are dropped silently. The result can
                                    // then be an empty list even though SUCCESS is reported.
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
                    // This branch also covers a SUCCESS code with a null body. In that case the
                    // forwarded exception may be null.
                    if (iMResultCallBack != null) {
                        iMResultCallBack.onResult(ErrorCode.FAILED, null, exception);
                    }
                }
            }
        }, 5*3000);
    }

    /**
     * Asks for up to "size" suggested nicknames. The callback gets FAILED when the array is
     * missing or empty.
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

                    if (nickListJson != null && nickListJson.length() > 0) {
                        ArrayList<String> lists = new ArrayList<>();
                        for (int i = 0; i < nickListJson.length(); i ++) {
                            String nick = nickListJson.optString(i);
                            // Blank entries are dropped. If every entry is blank, the call still
                            // reports SUCCESS with an empty list.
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
                    // -1 stands in when the server sends no "reasonCode". Callers must treat -1 as
                    // "no code", not as a server value.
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
     * Unlike the other requests, a missing or empty "winfos" array still reports SUCCESS, with an
     * empty list.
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
                                // An entry without "Sequence" gets -1.
                                tipModel.sequence = tipJson.optInt("Sequence", -1);
                                tipModel.tip = tipJson.optString("wordTag");
                                tipModel.detail = tipJson.optString("wordInfo");
                                tips.add(tipModel);
                            }
                        }
                    }
                    if (tips != null && tips.size() > 1) {
                        // The order comes from CarTipModel's own comparison. Lists of zero or one
                        // item are returned unsorted.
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
}
