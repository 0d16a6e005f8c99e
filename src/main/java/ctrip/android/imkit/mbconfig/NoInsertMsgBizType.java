/*
 * Passes the string IMConfigManager stores under KEY_SAVE_NO_INSERT_BIZTYPE to
 * IMLibUtil.parseCFBizType. It is synchronized so the pre-parse task and the config callback never
 * run it concurrently.
 */
package ctrip.android.imkit.mbconfig;

import android.text.TextUtils;

import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;
import ctrip.android.imlib.sdk.utils.IMLibUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;

import java.util.HashMap;
import java.util.Map;

public class NoInsertMsgBizType {

    public static synchronized void parseData() {
        String jsonData = (String) SharedPreferencesUtil.get(BaseContextUtil.getApplicationContext(), IMConfigManager.KEY_SAVE_NO_INSERT_BIZTYPE, "");
        LogUtil.d("NoInsertMsgBizType","parseData is null");
        // An empty string, which is what a null model is stored as, skips the parse, and nothing
        // is reset here.
        if(!TextUtils.isEmpty(jsonData)){
            try{
                IMLibUtil.parseCFBizType(jsonData);
            }catch (Exception e) {
                e.printStackTrace();
                Map<String, Object> map = new HashMap<>();
                map.put("source", "NoInsertMsgBizType");
                map.put("JsonData", jsonData);
                IMActionLogUtil.logDevTrace("dev_im_config_parse_error", map);
            }
        }
    }
}
