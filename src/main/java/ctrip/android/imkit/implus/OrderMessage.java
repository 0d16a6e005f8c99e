/*
 * Holds the fields of an order card shown in chat and builds one from a JSON object. parseJson
 * reads each field with optString, so a missing key never throws. orderDate is built from the use
 * date or, failing that, the expiry date. The getters and setters only read and write the fields.
 */
package ctrip.android.imkit.implus;

import android.text.TextUtils;

import org.json.JSONObject;

public class OrderMessage {

    /**
     * This is the only field with a starting value; parseJson does not set it, so parsed messages
     * keep "1" unless setOrderType is called.
     */
    private String orderType = "1";
    //订单编码
    private String orderID;
    //标题
    private String orderTitle;
    //货币符号
    private String orderCurrency;
    //价格
    private String orderPrice;
    /**
     * Holds display text, a label followed by the date, rather than a raw date.
     */
    private String orderDate;
    //描述
    private String orderDescription;
    //产品数量
    private String orderProductNum;
    //图片地址
    private String orderProductImgUrl;
    //订单当前状态
    private String orderStatus;
    // 产品类型
    private String orderBizTypeCN;
    // 跳转url
    private String orderJumpUrl;

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getOrderID() {
        return orderID;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public String getOrderTitle() {
        return orderTitle;
    }

    public void setOrderTitle(String orderTitle) {
        this.orderTitle = orderTitle;
    }

    public String getOrderCurrency() {
        return orderCurrency;
    }

    public void setOrderCurrency(String orderCurrency) {
        this.orderCurrency = orderCurrency;
    }

    public String getOrderPrice() {
        return orderPrice;
    }

    public void setOrderPrice(String orderPrice) {
        this.orderPrice = orderPrice;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public String getOrderDescription() {
        return orderDescription;
    }

    public void setOrderDescription(String orderDescription) {
        this.orderDescription = orderDescription;
    }

    public String getOrderProductNum() {
        return orderProductNum;
    }

    public void setOrderProductNum(String orderProductNum) {
        this.orderProductNum = orderProductNum;
    }

    public String getOrderProductImgUrl() {
        return orderProductImgUrl;
    }

    public void setOrderProductImgUrl(String orderProductImgUrl) {
        this.orderProductImgUrl = orderProductImgUrl;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getOrderBizTypeCN() {
        return orderBizTypeCN;
    }

    public void setOrderBizTypeCN(String orderBizTypeCN) {
        this.orderBizTypeCN = orderBizTypeCN;
    }

    public String getOrderJumpUrl() {
        return orderJumpUrl;
    }

    public void setOrderJumpUrl(String orderJumpUrl) {
        this.orderJumpUrl = orderJumpUrl;
    }

    /**
     * Returns null for a null input; otherwise returns a new message with every field set from the
     * JSON except orderType.
     */
    public static OrderMessage parseJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        OrderMessage message = new OrderMessage();

        message.orderID = jsonObject.optString("orderId");//订单编码
        message.orderTitle = jsonObject.optString("title");//标题
        message.orderCurrency = jsonObject.optString("currency");//货币符号
        message.orderPrice = jsonObject.optString("price");//价格
        String useDate = jsonObject.optString("useDate");
        // A use date wins: useDate "X" gives the use-date label followed by "X", and the expiry
        // date is then never read.
        message.orderDate = TextUtils.isEmpty(useDate) ? "" : "使用日期 " + useDate;
        // Reached only when useDate is missing or empty; the expiry date then gets its own label,
        // and if it is empty too, orderDate stays empty.
        if (TextUtils.isEmpty(message.orderDate)) {
            String expireDate = jsonObject.optString("expireDate");
            message.orderDate = TextUtils.isEmpty(expireDate) ? "" : "过期日期 " + expireDate;
        }
        message.orderDescription = jsonObject.optString("discription");//描述
        message.orderProductNum = jsonObject.optString("productNum");//产品数量
        message.orderProductImgUrl = jsonObject.optString("productUrl");//图片地址
        message.orderStatus = jsonObject.optString("status"); // 订单状态
        message.orderBizTypeCN = jsonObject.optString("bizTypeCN"); // 订单产品类型
        message.orderJumpUrl = jsonObject.optString("jumpUrl"); // 订单详情跳转地址
        return message;
    }

}
