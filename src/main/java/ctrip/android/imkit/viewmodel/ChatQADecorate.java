/*
 * Turns a rich-text answer, given as an org.json array of nodes, into display items. parseJson
 * builds a tree of nodes, sorts siblings by idx and joins child text into each parent. It also
 * reads link, image or highlight data from the attrs of a, img and mark elements.
 * flattenAndSeparateAnswers then flattens that tree and groups consecutive text pieces into one
 * item, while each image becomes its own item. compareTo supplies the idx order that the sort
 * relies on.
 */
package ctrip.android.imkit.viewmodel;

import android.text.TextUtils;

import ctrip.android.imkit.R;
import ctrip.android.kit.utils.StringResUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatQADecorate implements Comparable {

    public int index; // 序号
    public int type; // 节点类型，1：表示元素节点，其他：表示文本
    public String tag; // tag
    /**
     * Only img elements switch this to IMAGE; every other node stays TEXT.
     */
    public DCType dcType = DCType.TEXT;
    public String text = "";
    public int clickType = 0; // 点击类型 0-无 1-超链 2-mailto 3-tel 4-aiaction 5-aicmd 6-did
    public String clickUrl; // 跳转地址
    public String highLightColor;// 高亮颜色
    /**
     * aicmd 相关参数：
     * cmdType: aicmd-type
     * cmdOK: aicmd-okbtn
     * cmdCancel: aicmd-cancelbtn
     * cmdMsg: aicmd-message
     */
    public String cmdType;
    public String cmdOK;
    public String cmdCancel;
    public String cmdMsg;
    /**
     * aicmd-location
     */
    public String cmdSOAUrl;
    /**
     * True unless the aicmd-notcheckorder attribute is present and non-zero.
     */
    public boolean cmdCheckOrder = true;
    public String clickParam;
    public List<ChatQADecorate> decorates;// 子元素

    public static enum DCType {
        TEXT, // 文本
        IMAGE; // 图片
    }

    public ChatQADecorate() {
        // Every new node starts with an empty child list, so decorates is non-null on nodes built
        // here.
        decorates = new ArrayList<>();
    }

    private static final String TYPE_HTML = "a";// 超链接
    private static final String TYPE_IMG = "img";// 图片
    private static final String TYPE_MARK = "mark";// 高亮文本

    //解析答案，拉平后再按文本/非文本拆分
    public static List<ChatQADecorate> flattenAndSeparateAnswers(JSONArray jsonArray){
        //获取集合原始的数据
        ChatQADecorate chatQADecorate = ChatQADecorate.parseJson(null, jsonArray);
        // parseJson always returns a root node. For a null or empty array its child list is empty,
        // and this method then returns null.
        List<ChatQADecorate> decorates = chatQADecorate.decorates;
        //拉平嵌套的元素
        List<ChatQADecorate> decorates1 = new ArrayList<>();
        flattenAnswers(decorates, decorates1);
        //连续的文本合并为一项，非文本各自成一项
        return separateAnswers(decorates1);
    }

    //递归拉平嵌套的元素
    private static void flattenAnswers(List<ChatQADecorate> list,List<ChatQADecorate> decorates){
        // The target list must be passed in non-null: a list created below when it is null only
        // lives inside this call.
        if(list != null && list.size() > 0){
            if(decorates == null){
                decorates = new ArrayList<>();
            }
            //遍历元素
            for (ChatQADecorate decorate : list) {
                if(decorate == null){
                    continue;
                }
                //带链接或高亮的文本整体保留
                if(decorate.dcType == DCType.TEXT
                        && (!TextUtils.isEmpty(decorate.clickUrl) || !TextUtils.isEmpty(decorate.highLightColor))){
                    decorates.add(decorate);
                }else if(decorate.decorates != null && decorate.decorates.size() > 0){
                    //有子元素时递归处理
                    flattenAnswers(decorate.decorates,decorates);
                }else {
                    decorates.add(decorate);
                }
            }
        }
    }

    //对于数据进行二次拆分
    private static List<ChatQADecorate> separateAnswers(List<ChatQADecorate> decorates){
        if(decorates != null && decorates.size() > 0){
            List<ChatQADecorate> chatQADecorates = new ArrayList<>();
            // The list starts with one empty text group, and beforeType starts as TEXT. Leading
            // text therefore joins that group, and an answer that opens with an image still begins
            // with an empty text item.
            ChatQADecorate oneQADecorate = new ChatQADecorate();
            chatQADecorates.add(oneQADecorate);
            //上一个DcType和下一个DCType
            DCType beforeType = DCType.TEXT;
            DCType afterType = null;
            for (ChatQADecorate decorate : decorates) {
                if(decorate != null){
                    if(decorate.dcType == DCType.TEXT){
                        //如果上一个不为TEXT则新建一个
                        if(beforeType != DCType.TEXT){
                            oneQADecorate = new ChatQADecorate();
                            chatQADecorates.add(oneQADecorate);
                        }
                        //Text追加在一个item下面
                        oneQADecorate.decorates.add(decorate);
                        oneQADecorate.text += decorate.text;
                    }else {
                        //非文本类型，新建一个ChatQADecorate
                        ChatQADecorate chatQA = new ChatQADecorate();
                        // The wrapper copies type and click data but keeps its text as "", so an
                        // image's placeholder text stays on the wrapped child.
                        chatQA.decorates.add(decorate);
                        chatQA.dcType = decorate.dcType;
                        chatQA.clickType = decorate.clickType;
                        chatQA.clickUrl = decorate.clickUrl;
                        chatQADecorates.add(chatQA);
                    }
                    afterType = decorate.dcType;
                    beforeType = afterType;
                }
            }
            return chatQADecorates;
        }
        // Null or empty input yields null, not an empty list.
        return null;
    }

    /**
     * Both callers here pass null for decorate, so each call builds a fresh node.
     */
    private static ChatQADecorate parseJson(ChatQADecorate decorate, JSONArray jsonArray) {
        if (decorate == null) {
            decorate = new ChatQADecorate();
        }

        if (jsonArray == null || jsonArray.length() <= 0) {
            return decorate;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            // optJSONObject gives null for entries that are not objects, and those entries are
            // skipped.
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            if (jsonObject != null) {
                // A missing idx reads as 0. Collections.sort is stable, so nodes with equal idx
                // keep their array order.
                int idx = jsonObject.optInt("idx");
                int type = jsonObject.optInt("type");
                String tag = jsonObject.optString("tag");

                ChatQADecorate chatQADecorate;
                if (type == 1) { // 富文本
                    // Children are parsed first, so the element's text is already the joined child
                    // text when attrs are applied.
                    chatQADecorate = parseJson(null, jsonObject.optJSONArray("children"));
                    JSONObject attrs = jsonObject.optJSONObject("attrs");
                    if (TextUtils.equals(TYPE_HTML, tag) && attrs != null) {
                        // Only the first attribute present, in the order appjump, href, mailto,
                        // tel, aiaction, aicmd, did, sets the click type (1 to 6) and the URL.
                        if (attrs.has("appjump")) {
                            chatQADecorate.clickType = 1;
                            chatQADecorate.clickUrl = attrs.optString("appjump");
                        } else if (TextUtils.isEmpty(chatQADecorate.clickUrl) && attrs.has("href")) {
                            chatQADecorate.clickType = 1;
                            chatQADecorate.clickUrl = attrs.optString("href");
                        } else if (TextUtils.isEmpty(chatQADecorate.clickUrl) && attrs.has("mailto")) {
                            chatQADecorate.clickType = 2;
                            chatQADecorate.clickUrl = attrs.optString("mailto");
                        } else if (TextUtils.isEmpty(chatQADecorate.clickUrl) && attrs.has("tel")) {
                            chatQADecorate.clickType = 3;
                            chatQADecorate.clickUrl = attrs.optString("tel");
                        } else if (TextUtils.isEmpty(chatQADecorate.clickUrl) && attrs.has("aiaction")) {
                            chatQADecorate.clickType = 4;
                            chatQADecorate.clickUrl = attrs.optString("aiaction");
                        } else if (TextUtils.isEmpty(chatQADecorate.clickUrl) && attrs.has("aicmd")) {
                            chatQADecorate.clickType = 5;
                            chatQADecorate.clickUrl = attrs.optString("aicmd");
                            chatQADecorate.cmdType = attrs.optString("aicmd-type");
                            chatQADecorate.cmdOK = attrs.optString("aicmd-okbtn");
                            chatQADecorate.cmdCancel = attrs.optString("aicmd-cancelbtn");
                            chatQADecorate.cmdMsg = attrs.optString("aicmd-message");
                            chatQADecorate.cmdSOAUrl = attrs.optString("aicmd-location");
                            // A missing aicmd-notcheckorder reads as 0, which keeps the order
                            // check on.
                            chatQADecorate.cmdCheckOrder = attrs.optInt("aicmd-notcheckorder", 0) == 0;
                            // 没有aicmd-location的aicmd视为无效
                            if(TextUtils.isEmpty(chatQADecorate.cmdSOAUrl)){
                                chatQADecorate.clickUrl = "";
                            }
                        } else if (TextUtils.isEmpty(chatQADecorate.clickUrl) && attrs.has("did")) {
                            chatQADecorate.clickType = 6;
                            chatQADecorate.clickUrl = attrs.optString("did");
                            chatQADecorate.clickParam = attrs.optString("bindCode");
                        }
                        // An empty value, for example href="", or no matching attribute falls back
                        // to clickType 0. A non-zero clickType therefore always comes with a
                        // non-empty clickUrl.
                        if (TextUtils.isEmpty(chatQADecorate.clickUrl)) {
                            chatQADecorate.clickType = 0;
                        }
                    } else if (TextUtils.equals(TYPE_IMG, tag) && attrs != null) {
                        // 获取图片地址
                        chatQADecorate.clickUrl = attrs.optString("src");
                        chatQADecorate.dcType = DCType.IMAGE;
                        if(TextUtils.isEmpty(chatQADecorate.text)){
                            chatQADecorate.text = StringResUtil.getString2(R.string.imkit_chat_click_to_view_image);
                        }
                    } else if (TextUtils.equals(TYPE_MARK, tag) && attrs != null) {
                        // optString returns "" for a missing color, which flattenAnswers treats as
                        // not highlighted.
                        chatQADecorate.highLightColor = attrs.optString("color");
                    }
                } else { // 文本
                    chatQADecorate = new ChatQADecorate();
                    // A plain text node carries its own text, "" when absent, and has no children.
                    chatQADecorate.text = jsonObject.optString("text", "");
                }

                chatQADecorate.index = idx;
                chatQADecorate.type = type;
                chatQADecorate.tag = tag;

                if (decorate.decorates == null) {
                    decorate.decorates = new ArrayList<>();
                }
                decorate.decorates.add(chatQADecorate);
            }
        }

        if (decorate.decorates != null && decorate.decorates.size() > 0) {
            // Siblings are sorted by idx before their text is joined into the parent; for example,
            // idx 2 "b" and idx 1 "a" give "ab".
            Collections.sort(decorate.decorates);
            for (ChatQADecorate dcAI : decorate.decorates) {
                decorate.text += dcAI.text;
            }
        }
        return decorate;
    }


    /**
     * Sorts by ascending idx; null, itself, other types and equal idx give 0.
     */
    @Override
    public int compareTo(Object o) {
        int result = 0;
        if (this == o)
            return result;

        if (o == null)
            return result;

        if (o instanceof ChatQADecorate) {
            ChatQADecorate compareModel = (ChatQADecorate) o;
            if (compareModel.index < this.index)
                result = 1;
            else if (compareModel.index > this.index)
                result = -1;
        }
        return result;
    }
}
