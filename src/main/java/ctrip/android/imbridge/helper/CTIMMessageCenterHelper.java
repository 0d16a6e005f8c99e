/*
 * Abstract message center hooks. They cover list version and cache flags, cached request flags,
 * and notify URLs per app, biz type and thread. They also delete or mark read by a service id.
 */
package ctrip.android.imbridge.helper;

import com.alibaba.fastjson.JSONArray;

public abstract class CTIMMessageCenterHelper {

    public abstract boolean useListV4();

    public abstract boolean needCache();

    public abstract String getListV4ExpCode();

    public abstract JSONArray getCachedRequestFlag();

    public abstract String getNotifyUrl(String appId, String bizType, String threadId);

    public abstract void deleteByServiceId(long userId);

    public abstract  void markReadByServiceId(long userId, String bizType, long userId2);
}
