/*
 * Keeps the list of service IDs pinned to the top of the message-center list, rebuilt from a JSON
 * config stored in shared preferences, plus helpers for the last-activity timestamp and a fixed
 * "leader" entrance row. parseTopMessageID fills the static mTopMsgID that list code reads. The
 * entrance built by getStaticEntrance uses partner ID "leader", the same ID that parsing appends
 * on every path.
 */
package ctrip.android.imkit.utils;

import android.text.TextUtils;

import ctrip.android.imkit.R;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imlib.utils.CommonUtil;
import ctrip.android.imlib.utils.SharedPreferencesUtil;
import ctrip.base.core.util.SharePrefrencesUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataUtils {
    //用于存储消息中心置顶的serviceID
    public  static  ArrayList<String> mTopMsgID =  new ArrayList<>();

    public static synchronized void parseTopMessageID() {//静态更新会话列表置顶
        String messageCenterConfig = String.valueOf(SharedPreferencesUtil.get(CommonUtil.getContext(), "message_center_top", ""));

        // Clearing first means a failed or empty parse ends with just "leader".
        mTopMsgID.clear();
        try {
            JSONArray res = new JSONArray(messageCenterConfig);//解析消息中心的配置表
            // An empty config array yields only ["leader"]; the early return skips the append at
            // the end, so "leader" is added here instead.
            if (res == null || res.length() == 0) {
                mTopMsgID.add("leader");
                return;
            }

            for (int i = 0; i < res.length(); i++) {
                JSONObject jsonObject = res.optJSONObject(i);

                if (jsonObject != null) {
                    // Only entries whose ConfigCategory equals message_top, ignoring case, are
                    // read; all others are skipped.
                    if ("message_top".equalsIgnoreCase(jsonObject.optString("ConfigCategory"))) {
                        String config = jsonObject.optString("ConfigContent");//获取置顶消息的serviceID

                        if (!TextUtils.isEmpty(config)) {
                            try {
                                JSONArray top = new JSONArray(config);
                                if (top == null || top.length() == 0) {
                                    continue;
                                }
                                // Each matching entry with a non-empty array replaces the list, so
                                // with several message_top entries only the last one survives.
                                // Example: [a] then [b, c] gives [b, c, leader]. An ID of "leader"
                                // in the config ends up listed twice.
                                mTopMsgID = new ArrayList<>();
                                for (int count = 0; count < top.length(); count++) {
                                    JSONObject temp = top.optJSONObject(count);
                                    if (temp == null) {
                                        continue;
                                    }
                                    String topID = temp.optString("MsgServiceID");//通过ServiceID判断置顶
                                    if (TextUtils.isEmpty(topID)) {
                                        continue;
                                    }
                                    mTopMsgID.add(topID);

                                }
                            } catch (JSONException e) {
                                // A malformed ConfigContent is logged and skipped; IDs already
                                // collected stay, and the outer loop goes on.
                                e.printStackTrace();
                            }

                        }

                    }
                }
            }

        } catch (JSONException e) {
            // If the stored value does not parse as a JSON array, the list stays empty until the
            // final append.
            e.printStackTrace();
        }

        // 领队入口永远置顶
        mTopMsgID.add("leader");
    }
    /**
     * 保存最后时间
     */
    public static void saveCurrentActivityTime(String time) {
        // Long.parseLong throws NumberFormatException for null or non-numeric text, so time must
        // be a decimal integer.
        SharePrefrencesUtil.putLong("last_conversation_activity_time", Long.parseLong(time));
    }

    /**
     * Builds a new model on every call; partnerId "leader" ties this row to the ID that
     * parseTopMessageID pins.
     */
    public static ChatListModel getStaticEntrance() {
        ChatListModel imkitSession = new ChatListModel();
        imkitSession.setTitle("微领队");
        imkitSession.setMessage("免费享受行中服务");
        imkitSession.setPartnerId("leader");
        imkitSession.setLastActivityTime("-100");
        imkitSession.setThreadLinkUrl("https://m.travel.example/webapp/tours/vtm/index");
        imkitSession.setType("message_center");
        // The avatar field holds the drawable resource ID written as text, not a URL.
        imkitSession.setAvatarUrl(String.valueOf(R.drawable.message_center_icon_leader));
        return imkitSession;
    }

}
