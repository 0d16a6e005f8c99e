/*
 * Gathers the parameters of one menu data request: business line, user value, order ID, request
 * path, vtoken and session ID.
 */
package ctrip.android.imbridge.model.selfmenu;

public class DataRequestModel {

    /**
     * 业务线
     */
    public String bu;

    /**
     * 值内容
     */
    public String userValue;

    /**
     * 订单号
     */
    public String orderId;

    /**
     * 请求路径
     */
    public String soaUrl;

    public String vtoken;

    /**
     * 会话ID
     */
    public String sessionId;

}
