/*
 * Request details sent with a robot message: location, question and entry context, group, order,
 * product and supplier ids, tokens, locale, business type, and a pass-through string.
 */
package ctrip.android.imlib.sdk.implus.ai;

public class RobotParam {

    public Coordinate coordinate;
    public String category;
    public String questionId;
    public String entrance;
    /**
     * Defaults to 0, so requests that never set it send 0.
     */
    public int initiator = 0; // 消息发起者,默认为0
    public String groupId;
    public String relationGuid;
    public String productId;
    public int bizType;
    public String pageFrom;
    public String locale;
    public String orderId;
    public String imToken;
    public String aiToken;
    public String passThrough; // 透传字段
    public String channel;
    public String supplierId; //供应商ID
    public String supplierRole; //供应商角色
    public String supplierPid; //供应商PID
    public String ext;

    /**
     * Every coordinate value, including latitude and longitude, is kept as a string.
     */
    public static class Coordinate {
        public String cityName;
        public String cityId;
        public String latitude;
        public String longitude;
        public String coordinateType;
    }
}
