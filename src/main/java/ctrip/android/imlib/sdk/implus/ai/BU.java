/*
 * Business context sent inside related-question requests: business type, page code, channel and
 * chosen scene.
 */
package ctrip.android.imlib.sdk.implus.ai;

import java.io.Serializable;

public class BU implements Serializable {
    // 业务
    public int bizType;
    // 页面
    public String pageCode;
    // 渠道
    public String channel;
    // 用户选择的流程
    public String scene;
}
