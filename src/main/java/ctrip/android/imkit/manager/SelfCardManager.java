/*
 * Static helpers for self-service cards of three types, invoice, address and order, that build
 * page URLs for pickers and turn a picker's result into a message extension JSON object.
 * popInvoiceList packs message context into a JSON string embedded in the invoice URL, and
 * getOrderUrl builds the order list URL. getMsgExtFromCallback writes the common header fields,
 * then hands off to a per-type builder that adds more header fields and returns a dataList of text
 * entries. The order builder flattens arbitrary nested JSON through parseObject, parseJsonArray
 * and parseJsonObject, keeping only listed keys and appending titles to a caller-supplied
 * StringBuilder.
 */
package ctrip.android.imkit.manager;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.mbconfig.OrderBizTypesConfig;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

public class SelfCardManager {
    /**
     * Card type codes shared by getCardTitle, getCardMsgTitle and getMsgExtFromCallback. Any other
     * value gets a null card title, the generic message title and no dataList.
     */
    public static final int Type_Invoice = 1;//发票
    public static final int Type_Address = 2;//地址
    public static final int Type_Order = 3;//订单

    /**
     * Its two %s slots receive the invoice id and then the passJson text, both from
     * popInvoiceList.
     */
    public static final String Url_Invoice = "/rn_invoice_modal_page/_crn_config?CRNType=1&CRNModuleName=invoice_page&bizType=IM&category=defaultType&invoiceId=%s&passJson=%s&initialPage=list&isTransparentBG=YES&disableAnimation=YES";
    public static final String Url_Address = "";//地址
    public static final String Url_Order = "/myctrip/index.html#/webapp/myctrip/orders/selectorderlist?isOrderListModal=1&isHideNavBar=YES";

    public static void popInvoiceList(Context context, String invoiceId, String chatId, String serviceOrderId, String msgId) {
        JSONObject passJson = new JSONObject();
        passJson.put("msgId", msgId);
        passJson.put("orderId", serviceOrderId);
        passJson.put("chatId", chatId);
        // source is "msg" when a message id is given and "input" otherwise. For example, a null
        // msgId with an empty invoiceId gives invoiceId=0 and source "input".
        passJson.put("source", msgId == null ? "input" : "msg");
        String formatUrl = String.format(Url_Invoice, TextUtils.isEmpty(invoiceId) ? "0" : invoiceId, passJson.toString());
        ChatH5Util.openUrl(context, formatUrl);
    }

    public static String getCardTitle(int cardType) {
        String cardTitle = null;
        switch (cardType) {
            case Type_Invoice:
                cardTitle = "报销凭证抬头";
                break;
            case Type_Address:
                cardTitle = "地址";
                break;
            case Type_Order:
                cardTitle = "咨询订单";
                break;
        }
        return cardTitle;
    }

    public static String getCardMsgTitle(int cardType) {
        // Fallback for unknown card types: a generic first line followed by the upgrade notice.
        // Each known type replaces only the first line.
        String cardMsgTitle = "自助卡片\n请升级到最新版本查看详情。";
        switch (cardType) {
            case Type_Invoice:
                cardMsgTitle = "报销凭证抬头\n请升级到最新版本查看详情。";
                break;
            case Type_Address:
                cardMsgTitle = "地址\n请升级到最新版本查看详情。";
                break;
            case Type_Order:
                cardMsgTitle = "咨询订单\n请升级到最新版本查看详情。";
                break;
        }
        return cardMsgTitle;
    }

    /**
     * Only leaf values under these names become text entries in parseJsonObject, and of these only
     * title also feeds fullText.
     */
    private static final List<String> keys = Arrays.asList("title", "content", "subContent", "content1", "content2", "content3");

    /**
     * Always returns an object holding cardType, orderId and orderName, even when a later step
     * throws. passJson feeds the invoice and address builders and data feeds the order builder.
     * dataList is added only when the chosen builder returns non-null, which happens only for
     * non-null input.
     */
    public static org.json.JSONObject getMsgExtFromCallback(org.json.JSONObject passJson, Object data, int cardType, String orderId, String orderName, StringBuilder fullText) {
        org.json.JSONObject msgExt = new org.json.JSONObject();
        try {
            msgExt.put("cardType", cardType);
            msgExt.put("orderId", orderId);
            msgExt.put("orderName", orderName);
            JSONArray dataList = null;
            switch (cardType) {
                case Type_Invoice:
                    dataList = getInvoiceArray(msgExt, passJson);
                    break;
                case Type_Address:
                    dataList = getAddressArray(msgExt, passJson);
                    break;
                case Type_Order:
                    dataList = getOrderArray(msgExt, data, orderId, orderName, fullText);
                    break;
            }
            if (dataList != null) {
                msgExt.put("dataList", dataList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msgExt;
    }

    /**
     * Order entries start with the order name, when it is non-empty, followed by text entries
     * flattened from data.
     */
    private static JSONArray getOrderArray(org.json.JSONObject msgExt, Object data, String orderId, String orderName, StringBuilder fullText) {
        if (data == null) {
            return null;
        } else {
            JSONArray array = new JSONArray();
            try {
                if (msgExt != null) {
                    msgExt.put("cardId", orderId);
                    msgExt.put("title", getCardTitle(Type_Order));
                }
                if (!TextUtils.isEmpty(orderName)) {
                    org.json.JSONObject object = new org.json.JSONObject();
                    object.put("text", orderName);
                    array.put(object);
                }
                // parseObject fills this same array instance, so if parsing throws partway, the
                // catch below still returns the entries added so far. Data that is neither a
                // JSONObject nor a JSONArray yields only the name entry.
                return parseObject(array, data, fullText);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return array;
        }
    }

    /**
     * Adds one title/text pair for each non-empty field. optString yields an empty string for a
     * missing field, so missing fields are simply skipped.
     */
    private static JSONArray getInvoiceArray(org.json.JSONObject msgExt, org.json.JSONObject data) {
        if (data == null) {
            return null;
        } else {
            JSONArray array = new JSONArray();
            try {
                if (msgExt != null) {
                    msgExt.put("cardId", data.optString("inId"));
                    msgExt.put("title", getCardTitle(Type_Invoice));
                }
                String tle = data.optString("tle");
                if (!TextUtils.isEmpty(tle)) {
                    org.json.JSONObject object = new org.json.JSONObject();
                    object.put("title", "抬头");
                    object.put("text", tle);
                    array.put(object);
                }
                // A missing or unknown type code matches no case, leaves the text empty and adds
                // no type entry.
                String InvoiceTitleType = data.optString("InvoiceTitleType");
                String InvoiceTitleTypeText = "";
                switch (InvoiceTitleType) {
                    case "P":
                        InvoiceTitleTypeText = "个人";
                        break;
                    case "G":
                        InvoiceTitleTypeText = "非企业性质单位";
                        break;
                    case "B":
                        InvoiceTitleTypeText = "企业";
                        break;
                }
                if (!TextUtils.isEmpty(InvoiceTitleTypeText)) {
                    org.json.JSONObject object = new org.json.JSONObject();
                    object.put("title", "类型");
                    object.put("text", InvoiceTitleTypeText);
                    array.put(object);
                }
                String TaxpayerNumber = data.optString("TaxpayerNumber");
                if (!TextUtils.isEmpty(TaxpayerNumber)) {
                    org.json.JSONObject object = new org.json.JSONObject();
                    object.put("title", "税号");
                    object.put("text", TaxpayerNumber);
                    array.put(object);
                }
                String CompanyAddress = data.optString("CompanyAddress");
                if (!TextUtils.isEmpty(CompanyAddress)) {
                    org.json.JSONObject object = new org.json.JSONObject();
                    object.put("title", "公司地址");
                    object.put("text", CompanyAddress);
                    array.put(object);
                }
                String CompanyTelephone = data.optString("CompanyTelephone");
                if (!TextUtils.isEmpty(CompanyTelephone)) {
                    org.json.JSONObject object = new org.json.JSONObject();
                    object.put("title", "公司电话");
                    object.put("text", CompanyTelephone);
                    array.put(object);
                }
                String BankName = data.optString("BankName");
                if (!TextUtils.isEmpty(BankName)) {
                    org.json.JSONObject object = new org.json.JSONObject();
                    object.put("title", "银行名称");
                    object.put("text", BankName);
                    array.put(object);
                }
                String BankAccount = data.optString("BankAccount");
                if (!TextUtils.isEmpty(BankAccount)) {
                    org.json.JSONObject object = new org.json.JSONObject();
                    object.put("title", "银行账号");
                    object.put("text", BankAccount);
                    array.put(object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return array;
        }
    }

    /**
     * Sets only the header fields and returns an empty array, so an address card gets an empty
     * dataList whenever passJson is non-null.
     */
    private static JSONArray getAddressArray(org.json.JSONObject msgExt, org.json.JSONObject data) {
        if (data == null) {
            return null;
        } else {
            JSONArray array = new JSONArray();
            if (msgExt != null) {
                try {
                    msgExt.put("cardId", "");
                    msgExt.put("subTitle", "");
                    msgExt.put("title", getCardTitle(Type_Address));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return array;
        }
    }

    /**
     * Dispatches on the runtime type. Any other type returns the array unchanged.
     */
    private static JSONArray parseObject(JSONArray array, Object data, StringBuilder fullText) throws Exception {
        if (data != null) {
            if (data instanceof org.json.JSONObject) {
                array = parseJsonObject(array, (org.json.JSONObject) data, fullText);
            } else if (data instanceof JSONArray) {
                array = parseJsonArray(array, (JSONArray) data, fullText);
            }
        }
        return array;
    }

    /**
     * Each element must be a JSON object. getJSONObject throws otherwise, and the exception
     * travels up to getOrderArray's catch.
     */
    private static JSONArray parseJsonArray(JSONArray array, JSONArray data, StringBuilder fullText) throws Exception {
        if (data != null && data.length() > 0) {
            if (array == null) {
                array = new JSONArray();
            }
            for (int i = 0, size = data.length(); i < size; i++) {
                org.json.JSONObject objectValue = data.getJSONObject(i);
                array = parseJsonObject(array, objectValue, fullText);
            }
        }
        return array;
    }

    private static JSONArray parseJsonObject(JSONArray array, org.json.JSONObject data, StringBuilder fullText) throws Exception {
        if (data != null) {
            if (array == null) {
                array = new JSONArray();
            }
            // Nested objects and arrays are walked before the key test, so a listed key whose
            // value is a container is descended into, not emitted.
            Iterator<String> iterator = data.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object object = data.get(key);
                if (object != null) {
                    if (object instanceof JSONArray) {
                        array = parseJsonArray(array, (JSONArray) object, fullText);
                        continue;
                    }
                    if (object instanceof org.json.JSONObject) {
                        array = parseJsonObject(array, (org.json.JSONObject) object, fullText);
                        continue;
                    }
                    // Example: {"title":"T","content":"C","id":"9"} adds text entries for T and C
                    // and appends "T " to fullText, while id is ignored.
                    if (keys.contains(key)) {
                        String value;
                        org.json.JSONObject object1 = new org.json.JSONObject();
                        if (!TextUtils.isEmpty(value = String.valueOf(object))) {
                            // For example, "A<i class=\"arrow-s\"></i>B&nbsp;C" becomes "A-B C".
                            value = value.replaceAll("<i class=\"arrow-s\"></i>", "-").replaceAll("&nbsp;", " ");
                            object1.put("text", value);
                            array.put(object1);
                        }
                        // A title with an empty value adds no entry but still appends a single
                        // space to fullText.
                        if (fullText != null && TextUtils.equals(key, "title")) {
                            fullText.append(value + " ");
                        }
                    }
                }
            }
        }
        return array;
    }

    /**
     * Example: serviceOrderId "123" yields Url_Order, then the suffix for bizTypeEnum, then
     * &OrderIDs=123. An empty id leaves the parameter out.
     */
    public static String getOrderUrl(int bizTypeEnum, String serviceOrderId) {
        String OrderIDs = TextUtils.isEmpty(serviceOrderId) ? "" : "&OrderIDs=" + serviceOrderId;
        return Url_Order + OrderBizTypesConfig.getOrderUrlSuffix(bizTypeEnum) + OrderIDs;
    }

    /**
     * Escapes only commas, so "a,b" becomes "a%2Cb". Null or empty input is returned unchanged.
     */
    public static String encodeParam(String param) {
        if (!TextUtils.isEmpty(param)) param = param.replaceAll(",", "%2C");
        return param;
    }
}
