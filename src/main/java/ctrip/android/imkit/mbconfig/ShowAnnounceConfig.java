/*
 * Stores announcement text per business type, keyed by the bizType string. parseAnnouncement reads
 * a JSON array from shared preferences with org.json. Each object that has both "biztype" and
 * "content" goes through addModel into AnnouncementMap. checkAnnouncement looks up the text and
 * returns an empty string when nothing is configured.
 */
package ctrip.android.imkit.mbconfig;

import android.text.TextUtils;

import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowAnnounceConfig {

    /**
     * Created lazily by addModel, so it stays null until the first valid entry is added.
     */
    public static Map<String, AnnounceModel> AnnouncementMap;

    public static class AnnounceModel {
        public String bizType;
        public String announceContent;
    }

    /**
     * Ignores models without a bizType. A later entry with the same bizType overwrites the earlier
     * one.
     */
    public static void addModel(AnnounceModel model) {
        if (model == null || TextUtils.isEmpty(model.bizType)) return;
        if (AnnouncementMap == null) {
            AnnouncementMap = new HashMap<>();
        }
        AnnouncementMap.put(model.bizType, model);
    }

    public static String checkAnnouncement(String bizType) {
        String content = "";
        LogUtil.d("ChatDetailFragment", "checkAnnouncement with bizType = " + bizType);
        if (AnnouncementMap == null) {
            LogUtil.d("ChatDetailFragment", "checkAnnouncement with bizType = " + bizType + " & empty Map!");
        } else {
            // Concatenating with an empty string turns a null bizType into the key "null".
            if (AnnouncementMap.containsKey("" + bizType)) {
                AnnounceModel model = AnnouncementMap.get("" + bizType);
                if (model != null) {
                    // The result stays "" when the map is missing, has no such key, or maps the
                    // key to null.
                    content = model.announceContent;
                }
            }
            LogUtil.d("ChatDetailFragment", "checkAnnouncement with bizType = " + bizType + " & announceContent = " + content);
        }
        return content;
    }

    public static synchronized void parseAnnouncement() {
        String JsonData = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), "chat_announce_config", "");
        if (TextUtils.isEmpty(JsonData)) return;
        // The existing map is cleared rather than replaced. After a parse error, only the entries
        // added before the failure remain.
        if (AnnouncementMap != null) {
            AnnouncementMap.clear();
        }

        try {
            JSONArray array = new JSONArray(JsonData);
            if (array == null || array.length() <= 0) return;
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) continue;
                // Both keys are required, so an entry with only biztype is skipped.
                if (!object.has("biztype") || !object.has("content")) continue;
                AnnounceModel model = new AnnounceModel();
                // optString converts non-string values, so a numeric biztype 12 becomes the key
                // "12", which matches the string keys checkAnnouncement uses.
                model.bizType = object.optString("biztype");
                model.announceContent = object.optString("content");
                addModel(model);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Map map = new HashMap<>();
            map.put("source", "ShowAnnounceConfig");
            map.put("JsonData", JsonData);
            IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
        }
    }
}
