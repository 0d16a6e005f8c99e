/*
 * Holds one order as shown in chat, with getDesc merging its two description lines for display.
 */
package ctrip.android.imlib.sdk.implus.ai;

import android.text.TextUtils;

public class AIOrderInfo {
    public String orderID;
    public String status;
    public String subStatus;
    public String title;
    // 商品不可发送
    public boolean newOrder = false;

    public String msgInfo;

    public String desp1;
    public String desp2;
    public String price;
    public JumpInfo jumpUrl;
    public String passJson;
    public String extInfo;
    public String orderActionUrl;
    public String iconUrl;

    /** The two description lines joined by a space, either one left out when empty. */
    public String getDesc() {
        // For example, desp1 "Hotel A" and desp2 "2 nights" give "Hotel A 2 nights"; when both are
        // empty or null the result is "", never null.
        if (TextUtils.isEmpty(desp1)) {
            return TextUtils.isEmpty(desp2) ? "" : desp2;
        }
        return TextUtils.isEmpty(desp2) ? desp1 : desp1 + " " + desp2;
    }

    public String getPrice() {
        return price;
    }
}
