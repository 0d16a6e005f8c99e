/*
 * Caches action-menu descriptions, each listing the business types it applies to. parseActionMenu
 * rebuilds cacheData from a stored JSON array, converting each object into a MenuDescModel.
 * getActionModel returns the first model whose bizType list contains the requested type.
 */
package ctrip.android.imkit.mbconfig;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imbridge.model.selfmenu.MenuDescModel;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowActionMenuConfig {

    public static List<MenuDescModel> cacheData;

    /**
     * A type listed by several models resolves to the earliest one in the stored array. Returns
     * null before any parse.
     */
    public static MenuDescModel getActionModel(int bizType) {
        if (cacheData == null) {
            return null;
        }
        for (MenuDescModel menuDescModel : cacheData) {
            if (menuDescModel == null) continue;
            if (menuDescModel.bizType != null && menuDescModel.bizType.size() > 0) {
                for (Integer val : menuDescModel.bizType) {
                    // Null list elements are skipped first, because unboxing a null val for the
                    // comparison would throw.
                    if (val != null && bizType == val) {
                        return menuDescModel;
                    }
                }
            }
        }
        return null;
    }

    public synchronized static void parseActionMenu() {
        String JsonData = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), "im_plus_action_menu", "");
        if (TextUtils.isEmpty(JsonData)) return;
        // A fresh list replaces the old one before parsing. A malformed array therefore leaves an
        // empty or partly filled cache rather than the previous menus.
        cacheData = new ArrayList<>();

        try {
            JSONArray array = JSON.parseArray(JsonData);
            if (array == null || array.size() <= 0) return;
            for (int i = 0; i < array.size(); i++) {
                JSONObject object = array.getJSONObject(i);
                if (object == null) continue;
                // Each element is re-serialised and bound on its own. An exception ends the loop
                // but keeps the models already added.
                MenuDescModel model = JSONObject.parseObject(object.toString(), MenuDescModel.class);
                if (model != null) cacheData.add(model);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Map map = new HashMap<>();
            map.put("source", "ShowActionMenuConfig");
            map.put("JsonData", JsonData);
            IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
        }
    }
}
