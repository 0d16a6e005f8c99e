/*
 * Supplies two fixed tag strings, a message-list tag and a push channel name; each method returns
 * its literal whatever APPUtil.isIBUAPP() reports.
 */
package ctrip.android.kit.utils;

import ctrip.android.imlib.sdk.utils.APPUtil;

/**
 * 渠道适配
 */
public class IMChannelUtil {

    public static String getMessageListTag() {
        if (APPUtil.isIBUAPP()) {

        }
        return "IM_messagelist";
    }

    public static String getPushChannel() {
        if (APPUtil.isIBUAPP()) {

        }
        return "ctrip_im_push";
    }

}
