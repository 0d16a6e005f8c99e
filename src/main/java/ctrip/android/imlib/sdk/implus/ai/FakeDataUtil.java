/*
 * Builds canned test payloads for the AI chat screens, and each builder checks a gate that passes
 * only in a test build signed in as one hard-coded account. Every builder except makeFakeComFAQV2
 * consults canGoTestCode first. makeFakeHighLight, makeFakeRecData and makeFakeWaiting change the
 * object they are given. makeFakeOrderAction returns a replacement for its argument, and the
 * argument-free builders create a new model or return a raw JSON string. When the gate fails, the
 * changing builders return without touching their input, makeFakeOrderAction hands back its
 * argument, and the remaining gated builders return null.
 */
package ctrip.android.imlib.sdk.implus.ai;

import com.alibaba.fastjson.JSON;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.login.IMLoginService;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state between calls, apart from the SDK lookups the gate
 * makes.
 */
public class FakeDataUtil {
    private static final boolean testFlag = true;

    // 可以走判断逻辑
    public static boolean canGoTestCode() {
        // The login service is asked for the account before the build check, so this lookup runs
        // in every build; putting the literal first in equalsIgnoreCase makes a null account yield
        // false instead of throwing.
        String currentUid = IMSDK.getService(IMLoginService.class).currentAccount();
        // Both conditions must hold: a test build and an exact, case-insensitive match on the one
        // account id, so the same id in upper case also passes.
        return IMSDK.isTest()
                && ("m100000000".equalsIgnoreCase(currentUid));
    }
    /**
     * Looser gate that checks only the test-build flag and accepts any signed-in account.
     */
    public static boolean canGoTestCodeIgnoreUID() {
        return IMSDK.isTest();
    }
    /**
     * Marks the given object as having a highlight card and stores the card payload under
     * outPutMap, replacing any earlier value of either key. The payload is a JSON array written as
     * a string, and its outputData is itself a string-encoded array. A reader therefore parses
     * twice: once for the outer list, then once for the entries. These are a type 10 entry with a
     * main reason and a stay reason, and a type 11 entry with a title, picture and article link.
     */
    public static void makeFakeHighLight(JSONObject object) {
        if (!canGoTestCode()) {
            return;
        }
        if (object == null) {
            object = new JSONObject();
        }
        // org.json declares JSONException on put; catching and printing it here means a failure on
        // the second put leaves hasHighLightCard set without outPutMap, and nothing is thrown to
        // the caller.
        try {
            object.put("hasHighLightCard", true);
            object.put("outPutMap", "[{\"outputData\":\"[{\\\"type\\\":10,\\\"product\\\":{\\\"reasonForStay\\\":\\\"亮点理由亮点理由亮点，亮点理由亮点理由亮点，亮点理由亮点理由亮点，亮点理由亮点理由亮点，亮点理由亮点理由亮点。\\\",\\\"mianReason\\\":\\\"入选上海网红酒店\\\"}},{\\\"type\\\":11,\\\"product\\\":{\\\"title\\\":\\\"提到这家酒店的文章\\\",\\\"picUrl\\\":\\\"http://www.pptbz.com/pptpic/UploadFiles_6909/201306/2013062320262198.jpg\\\",\\\"articleUrl\\\":\\\"https://m.ctrip.com\\\"}}]\",\"outputType\":\"card\"}]");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a canned recommendation response under responseJsonBody as one string, replacing any
     * earlier value. Decoded, its outputs list holds seven card entries, each with outputData as
     * another string. Four are type 3 hotel entries with reason, score, star, price, images and a
     * detail link, and the third and fourth are identical. Three are type 12 entries, the first
     * with an empty nickName, whose content is a third level of string-encoded JSON: a list of
     * words segments, where marked segments carry attr.mark set to 1. hasNext is false.
     */
    public static void makeFakeRecData(JSONObject object) {
        if (!canGoTestCode()) {
            return;
        }
        if (object == null) {
            object = new JSONObject();
        }
        try {
            object.put("responseJsonBody", "{\"outputs\":[{\"outputType\":\"cards\",\"outputData\":\"{\\\"product\\\":{\\\"reason\\\":\\\"距离当前酒店直线1.18公里\\\",\\\"score\\\":4.7,\\\"star\\\":4,\\\"imageUrl300300\\\":\\\"https://dimg04.c-ctrip.com/images/hotel/65000/64164/1684EC16-8A01-4B39-814C-C4C4537CF790_C_300_300.jpg_.webp\\\",\\\"price\\\":950,\\\"imageUrl\\\":\\\"https://dimg04.c-ctrip.com/images/hotel/65000/64164/1684EC16-8A01-4B39-814C-C4C4537CF790.jpg\\\",\\\"name\\\":\\\"上海辉盛庭国际公寓\\\",\\\"id\\\":439749,\\\"detailUrl\\\":\\\"ctrip://wireless/InlandHotel?hotelId=439749&cityId=2&hotelDataType=1&checkInDate=20181217&checkOutDate=20181218&starLevel=4\\\",\\\"imageUrl600300\\\":\\\"https://dimg04.c-ctrip.com/images/hotel/65000/64164/1684EC16-8A01-4B39-814C-C4C4537CF790_C_600_300.jpg_.webp\\\"},\\\"type\\\":3}\"},{\"outputType\":\"cards\",\"outputData\":\"{\\\"product\\\":{\\\"reason\\\":\\\"距离当前酒店直线3.18公里\\\",\\\"score\\\":4.7,\\\"star\\\":4,\\\"imageUrl300300\\\":\\\"https://dimg04.c-ctrip.com/images/hotel/1000/634/2a64c0ee313240dba434abd1942c91e1_C_300_300.jpg_.webp\\\",\\\"price\\\":550,\\\"imageUrl\\\":\\\"https://dimg04.c-ctrip.com/images/hotel/1000/634/2a64c0ee313240dba434abd1942c91e1.jpg\\\",\\\"name\\\":\\\"上海远洋宾馆\\\",\\\"id\\\":393916,\\\"detailUrl\\\":\\\"ctrip://wireless/InlandHotel?hotelId=393916&cityId=2&hotelDataType=1&checkInDate=20181217&checkOutDate=20181218&starLevel=4\\\",\\\"imageUrl600300\\\":\\\"https://dimg04.c-ctrip.com/images/hotel/1000/634/2a64c0ee313240dba434abd1942c91e1_C_600_300.jpg_.webp\\\"},\\\"type\\\":3}\"},{\"outputType\":\"cards\",\"outputData\":\"{\\\"product\\\":{\\\"reason\\\":\\\"距离当前酒店直线3.33公里\\\",\\\"score\\\":4.5,\\\"star\\\":4,\\\"imageUrl300300\\\":\\\"https://dimg04.c-ctrip.com/images/hotel/1000/643/22AE64E1815B4CEF966DFAABDAF1F762_C_300_300.Jpg_.webp\\\",\\\"price\\\":528,\\\"imageUrl\\\":\\\"https://dimg04.c-ctrip.com/images/hotel/1000/643/22AE64E1815B4CEF966DFAABDAF1F762.Jpg\\\",\\\"name\\\":\\\"上海城市酒店\\\",\\\"id\\\":375568,\\\"detailUrl\\\":\\\"ctrip://wireless/InlandHotel?hotelId=375568&cityId=2&hotelDataType=1&checkInDate=20181217&checkOutDate=20181218&starLevel=4\\\",\\\"imageUrl600300\\\":\\\"https://dimg04.c-ctrip.com/images/hotel/1000/643/22AE64E1815B4CEF966DFAABDAF1F762_C_600_300.Jpg_.webp\\\"},\\\"type\\\":3}\"},{\"outputType\":\"cards\",\"outputData\":\"{\\\"product\\\":{\\\"reason\\\":\\\"距离当前酒店直线3.33公里\\\",\\\"score\\\":4.5,\\\"star\\\":4,\\\"imageUrl300300\\\":\\\"https://dimg04.c-ctrip.com/images/hotel/1000/643/22AE64E1815B4CEF966DFAABDAF1F762_C_300_300.Jpg_.webp\\\",\\\"price\\\":528,\\\"imageUrl\\\":\\\"https://dimg04.c-ctrip.com/images/hotel/1000/643/22AE64E1815B4CEF966DFAABDAF1F762.Jpg\\\",\\\"name\\\":\\\"上海城市酒店\\\",\\\"id\\\":375568,\\\"detailUrl\\\":\\\"ctrip://wireless/InlandHotel?hotelId=375568&cityId=2&hotelDataType=1&checkInDate=20181217&checkOutDate=20181218&starLevel=4\\\",\\\"imageUrl600300\\\":\\\"https://dimg04.c-ctrip.com/images/hotel/1000/643/22AE64E1815B4CEF966DFAABDAF1F762_C_600_300.Jpg_.webp\\\"},\\\"type\\\":3}\"},{\"outputType\":\"cards\",\"outputData\":\"{\\\"product\\\":{\\\"uid\\\":\\\"M1234567\\\",\\\"nickName\\\":\\\"\\\",\\\"title\\\":\\\"全季酒店(南京火车站店)\\\",\\\"content\\\":\\\"[{\\\\\\\"words\\\\\\\":\\\\\\\"您好，您的当前行程: \\\\\\\"},{\\\\\\\"words\\\\\\\":\\\\\\\"上海-北京\\\\\\\",\\\\\\\"attr\\\\\\\":{\\\\\\\"mark\\\\\\\":\\\\\\\"1\\\\\\\"}},{\\\\\\\"words\\\\\\\":\\\\\\\"行李额度是：\\\\\\\"},{\\\\\\\"words\\\\\\\":\\\\\\\"xx KG\\\\\\\",\\\\\\\"attr\\\\\\\":{\\\\\\\"mark\\\\\\\":\\\\\\\"1\\\\\\\"}},{\\\\\\\"words\\\\\\\":\\\\\\\"免费托运行李额\\\\\\\"}]\\\",\\\"avatarImageUrl\\\":\\\"http://dimg04.c-ctrip.com/images/200c0w000000k85qa8DCB_C_600_300.jpg_.webp\\\"},\\\"type\\\":12}\"},{\"outputType\":\"cards\",\"outputData\":\"{\\\"product\\\":{\\\"uid\\\":\\\"M1234567\\\",\\\"nickName\\\":\\\"小小小小\\\",\\\"title\\\":\\\"全季酒店(南京火车站店)\\\",\\\"content\\\":\\\"[{\\\\\\\"words\\\\\\\":\\\\\\\"您好，您的当前行程: \\\\\\\"},{\\\\\\\"words\\\\\\\":\\\\\\\"上海-北京\\\\\\\",\\\\\\\"attr\\\\\\\":{\\\\\\\"mark\\\\\\\":\\\\\\\"1\\\\\\\"}},{\\\\\\\"words\\\\\\\":\\\\\\\"行李额度是：\\\\\\\"},{\\\\\\\"words\\\\\\\":\\\\\\\"xx KG\\\\\\\",\\\\\\\"attr\\\\\\\":{\\\\\\\"mark\\\\\\\":\\\\\\\"1\\\\\\\"}},{\\\\\\\"words\\\\\\\":\\\\\\\"免费托运行李额\\\\\\\"}]\\\",\\\"avatarImageUrl\\\":\\\"http://dimg04.c-ctrip.com/images/200c0w000000k85qa8DCB_C_600_300.jpg_.webp\\\"},\\\"type\\\":12}\"},{\"outputType\":\"cards\",\"outputData\":\"{\\\"product\\\":{\\\"uid\\\":\\\"M1234567\\\",\\\"nickName\\\":\\\"小大\\\",\\\"title\\\":\\\"全季酒店(南京火车站店)\\\",\\\"content\\\":\\\"[{\\\\\\\"words\\\\\\\":\\\\\\\"您好，您的当前行程: \\\\\\\"},{\\\\\\\"words\\\\\\\":\\\\\\\"上海-北京\\\\\\\",\\\\\\\"attr\\\\\\\":{\\\\\\\"mark\\\\\\\":\\\\\\\"1\\\\\\\"}},{\\\\\\\"words\\\\\\\":\\\\\\\"行李额度是：\\\\\\\"},{\\\\\\\"words\\\\\\\":\\\\\\\"xx KG\\\\\\\",\\\\\\\"attr\\\\\\\":{\\\\\\\"mark\\\\\\\":\\\\\\\"1\\\\\\\"}},{\\\\\\\"words\\\\\\\":\\\\\\\"免费托运行李额\\\\\\\"}]\\\",\\\"avatarImageUrl\\\":\\\"http://dimg04.c-ctrip.com/images/200c0w000000k85qa8DCB_C_600_300.jpg_.webp\\\"},\\\"type\\\":12}\"}],\"outputTitle\":\"有“游泳池” 的附近同类酒店\",\"hasNext\":false,\"ResponseStatus\":{\"Timestamp\":\"/Date(1554362533504+0800)/\",\"Ack\":\"Success\",\"Errors\":[{\"ErrorCode\":\"\",\"ErrorFields\":[]}],\"Extension\":[]}}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the waiting response in place with a reply whose isWorking is true, status code is 0,
     * waiting count is 2 and waiting time is 181.
     */
    public static void makeFakeWaiting(EvaluateWatingAPI.EvaluateWatingResponse response) {
        if (!canGoTestCode()) {
            return;
        }
        if (response == null) {
            response = new EvaluateWatingAPI.EvaluateWatingResponse();
        }
        response.isWorking = true;
        // A new Status replaces any existing one before its code is set, so the code assignment
        // never meets a null status.
        response.status = new Status();
        response.status.code = 0;
        response.waitingHumanNumber = 2;
        response.waitingTime = 181;
        // The ${qct} and ${ewt} placeholders stay in the text as written; this method does not put
        // the numbers above into the message.
        response.message = "测试：您前面有${qct}位排队，预计需要等待${ewt}分钟";
    }

    /**
     * When the gate passes, the argument is ignored and a new response parsed from the fixed JSON
     * below is returned. When it fails, the argument itself comes back unchanged, even if it is
     * null.
     */
    public static ActionMenuAPI.OrderActionResponse makeFakeOrderAction(ActionMenuAPI.OrderActionResponse response) {
        if (!canGoTestCode()) {
            return response;
        }
        // The five orderInfo entries cover each dialog shape. The first has a two-button alert
        // (actions 1 and 0) and isAutoShow 0. The second and third have one-button alerts with
        // action 0 and action 1. The fourth has no alert and a page address in args. The fifth
        // uses clickAction 2 instead of 1. The top-level isAutoShow is 1, and every entry shares
        // the same relationGuid and questionGuid.
        String s = "{\"isAutoShow\":1,\"displayTitle\":\"浮层顶部显示的标题内容\",\"orderInfo\":[{\"title\":\"双框跳\",\"args\":\"跳转路径\",\"action\":\"跳转操作\",\"orderAction\":0,\"clickAction\":1,\"relationGuid\":\"45f1d7f4-0b3c-4b84-934b-2c9b981727c7\",\"questionGuid\":\"ced3b6b4-e171-41b7-bc00-0ad12e8c77b3\",\"isAutoShow\":0,\"alertInfo\":{\"content\":\"弹窗要显示的文案内容\",\"btnList\":[{\"title\":\"左发服务\",\"action\":1},{\"title\":\"右无服务\",\"action\":0}]}},{\"title\":\"单框跳\",\"args\":\"跳转路径\",\"action\":\"跳转操作\",\"orderAction\":0,\"clickAction\":1,\"relationGuid\":\"45f1d7f4-0b3c-4b84-934b-2c9b981727c7\",\"questionGuid\":\"ced3b6b4-e171-41b7-bc00-0ad12e8c77b3\",\"isAutoShow\":1,\"alertInfo\":{\"content\":\"弹窗要显示的文案内容\",\"btnList\":[{\"title\":\"单无服务\",\"action\":0}]}},{\"title\":\"单框跳\",\"args\":\"跳转路径\",\"action\":\"跳转操作\",\"orderAction\":0,\"clickAction\":1,\"relationGuid\":\"45f1d7f4-0b3c-4b84-934b-2c9b981727c7\",\"questionGuid\":\"ced3b6b4-e171-41b7-bc00-0ad12e8c77b3\",\"isAutoShow\":1,\"alertInfo\":{\"content\":\"弹窗要显示的文案内容\",\"btnList\":[{\"title\":\"单发服务\",\"action\":1}]}},{\"title\":\"无框跳\",\"args\":\"https://m.ctrip.com\",\"action\":\"跳转操作\",\"orderAction\":0,\"clickAction\":1,\"relationGuid\":\"45f1d7f4-0b3c-4b84-934b-2c9b981727c7\",\"questionGuid\":\"ced3b6b4-e171-41b7-bc00-0ad12e8c77b3\",\"isAutoShow\":1},{\"title\":\"AI消息\",\"args\":\"跳转路径\",\"action\":\"跳转操作\",\"orderAction\":0,\"clickAction\":2,\"relationGuid\":\"45f1d7f4-0b3c-4b84-934b-2c9b981727c7\",\"questionGuid\":\"ced3b6b4-e171-41b7-bc00-0ad12e8c77b3\",\"isAutoShow\":1}]}";
        // fastjson matches the JSON keys to OrderActionResponse fields by name, so renaming a
        // field there silently leaves it unset here.
        return JSON.parseObject(s, ActionMenuAPI.OrderActionResponse.class);
    }

    /**
     * Returns a complete FAQ response as raw JSON and does not consult canGoTestCode, so any
     * gating must happen where it is called.
     */
    public static String makeFakeComFAQV2() {
        // The string carries status code 0, a welcome message and an order with two sub-orders,
        // the second with long title and desc text. Its orderActionList repeats the five actions
        // from makeFakeOrderAction, and aiToken is a string-encoded JSON object. The faq holds ten
        // non-leaf questions with ids 3711 to 3720 and both buttons set to true, while
        // hasHighLightCard is null and outPutMap is an empty array string.
        return "{\"ResponseStatus\":{\"Timestamp\":\"/Date(1557371224895+0800)/\",\"Ack\":\"Success\",\"Errors\":[],\"Build\":null,\"Version\":null,\"Extension\":[{\"Id\":\"CLOGGING_TRACE_ID\",\"Version\":null,\"ContentType\":null,\"Value\":\"7679635750858228749\"},{\"Id\":\"RootMessageId\",\"Version\":null,\"ContentType\":null,\"Value\":\"921812-0a022627-432603-29259\"}]},\"status\":{\"code\":0,\"msg\":\"\"},\"welcomeMsg\":\"欢迎使用客户端本地测试数据\",\"order\":{\"orderId\":\"123456\",\"status\":\"母状态\",\"price\":\"321\",\"currency\":\"￥\",\"orderInfoList\":[{\"title\":\"子订单title1\",\"subStatus\":\"子状态\",\"desc\":\"子订单desc1\"},{\"title\":\"子订单title2超长超长超长超长超长超长\",\"subStatus\":\"子状态\",\"desc\":\"子订单desc2超长超长超长超长超长超长\"}],\"orderActionList\":[{\"title\":\"双框跳\",\"args\":\"跳转路径\",\"action\":\"跳转操作\",\"orderAction\":0,\"clickAction\":1,\"relationGuid\":\"45f1d7f4-0b3c-4b84-934b-2c9b981727c7\",\"questionGuid\":\"ced3b6b4-e171-41b7-bc00-0ad12e8c77b3\",\"isAutoShow\":0,\"alertInfo\":{\"content\":\"弹窗要显示的文案内容\",\"btnList\":[{\"title\":\"左发服务\",\"action\":1},{\"title\":\"右无服务\",\"action\":0}]}},{\"title\":\"单框跳\",\"args\":\"跳转路径\",\"action\":\"跳转操作\",\"orderAction\":0,\"clickAction\":1,\"relationGuid\":\"45f1d7f4-0b3c-4b84-934b-2c9b981727c7\",\"questionGuid\":\"ced3b6b4-e171-41b7-bc00-0ad12e8c77b3\",\"isAutoShow\":1,\"alertInfo\":{\"content\":\"弹窗要显示的文案内容\",\"btnList\":[{\"title\":\"单无服务\",\"action\":0}]}},{\"title\":\"单框跳\",\"args\":\"跳转路径\",\"action\":\"跳转操作\",\"orderAction\":0,\"clickAction\":1,\"relationGuid\":\"45f1d7f4-0b3c-4b84-934b-2c9b981727c7\",\"questionGuid\":\"ced3b6b4-e171-41b7-bc00-0ad12e8c77b3\",\"isAutoShow\":1,\"alertInfo\":{\"content\":\"弹窗要显示的文案内容\",\"btnList\":[{\"title\":\"单发服务\",\"action\":1}]}},{\"title\":\"无框跳\",\"args\":\"https://m.ctrip.com\",\"action\":\"跳转操作\",\"orderAction\":0,\"clickAction\":1,\"relationGuid\":\"45f1d7f4-0b3c-4b84-934b-2c9b981727c7\",\"questionGuid\":\"ced3b6b4-e171-41b7-bc00-0ad12e8c77b3\",\"isAutoShow\":1},{\"title\":\"AI消息\",\"args\":\"跳转路径\",\"action\":\"跳转操作\",\"orderAction\":0,\"clickAction\":2,\"relationGuid\":\"45f1d7f4-0b3c-4b84-934b-2c9b981727c7\",\"questionGuid\":\"ced3b6b4-e171-41b7-bc00-0ad12e8c77b3\",\"isAutoShow\":1}]},\"aiToken\":\"{\\\"mid\\\":\\\"57627a1c-0da2-4f58-b89e-d8b6cb1ee4ef\\\",\\\"oid\\\":\\\"null\\\",\\\"rt\\\":0,\\\"tag\\\":\\\"ctrip_train_presale_client\\\",\\\"way\\\":\\\"MHFQ\\\"}\",\"thirdPartyToken\":\"\",\"faq\":{\"categoryList\":null,\"questionList\":[{\"questionId\":\"3711\",\"questionStr\":\"预订指南\",\"relationGuid\":\"\",\"isleaf\":false,\"action\":\"question\",\"score\":0.0,\"other\":null,\"category\":\"\",\"source\":\"\"},{\"questionId\":\"3712\",\"questionStr\":\"抢票指南\",\"relationGuid\":\"\",\"isleaf\":false,\"action\":\"question\",\"score\":0.0,\"other\":null,\"category\":\"\",\"source\":\"\"},{\"questionId\":\"3713\",\"questionStr\":\"儿童票指南\",\"relationGuid\":\"\",\"isleaf\":false,\"action\":\"question\",\"score\":0.0,\"other\":null,\"category\":\"\",\"source\":\"\"},{\"questionId\":\"3714\",\"questionStr\":\"学生票指南\",\"relationGuid\":\"\",\"isleaf\":false,\"action\":\"question\",\"score\":0.0,\"other\":null,\"category\":\"\",\"source\":\"\"},{\"questionId\":\"3715\",\"questionStr\":\"在线选座/配送指南\",\"relationGuid\":\"\",\"isleaf\":false,\"action\":\"question\",\"score\":0.0,\"other\":null,\"category\":\"\",\"source\":\"\"},{\"questionId\":\"3716\",\"questionStr\":\"退票改签问题\",\"relationGuid\":\"\",\"isleaf\":false,\"action\":\"question\",\"score\":0.0,\"other\":null,\"category\":\"\",\"source\":\"\"},{\"questionId\":\"3717\",\"questionStr\":\"火车票费用问题点这里\",\"relationGuid\":\"\",\"isleaf\":false,\"action\":\"question\",\"score\":0.0,\"other\":null,\"category\":\"\",\"source\":\"\"},{\"questionId\":\"3718\",\"questionStr\":\"乘车指南\",\"relationGuid\":\"\",\"isleaf\":false,\"action\":\"question\",\"score\":0.0,\"other\":null,\"category\":\"\",\"source\":\"\"},{\"questionId\":\"3719\",\"questionStr\":\"报销凭证\",\"relationGuid\":\"\",\"isleaf\":false,\"action\":\"question\",\"score\":0.0,\"other\":null,\"category\":\"\",\"source\":\"\"},{\"questionId\":\"3720\",\"questionStr\":\"其他\",\"relationGuid\":\"\",\"isleaf\":false,\"action\":\"question\",\"score\":0.0,\"other\":null,\"category\":\"\",\"source\":\"\"}],\"agentButton\":true,\"orderButton\":true},\"hasHighLightCard\":null,\"outPutMap\":\"[]\"}";
    }

    /**
     * Returns null when the gate fails, so callers must handle a missing response; otherwise it
     * returns a new response with a fresh action list.
     */
    public static AIQuickInputAPI.AIQuickInputResponse makeFAkeQuickInput() {
        if (!canGoTestCode()) {
            return null;
        }
        AIQuickInputAPI.AIQuickInputResponse response = new AIQuickInputAPI.AIQuickInputResponse();
        response.moduleActions = new ArrayList<>();
        // Six entries, indexes 0 to 5, each titled with the same prefix plus its index, so the
        // titles run from the prefix with 0 to the prefix with 5.
        for (int i = 0; i < 6; i++) {
            AIQuickInput.QuickAction quickAction = new AIQuickInput.QuickAction();
            quickAction.title = "常用问题" + i;
            quickAction.aiInfo = new AIQuickInput.AIQ();
            // Every action shares the literal relationGuid AI and type 2, so the entries differ
            // only by title.
            quickAction.aiInfo.relationGuid = "AI";
            quickAction.type = 2;
            response.moduleActions.add(quickAction);
        }
        return response;
    }

    /**
     * Returns a message-centre payload as a JSON string, or null when the gate fails.
     */
    public static String makeFakeNotifyData() {
        if (!canGoTestCode()) {
            return null;
        }
        // ServiceMessages reports UnreadCount 8 while listing five items, so the unread figure and
        // the list length differ. NonServiceMessages has two groups, TypeID 2 and 4, each with one
        // item and no unread. Every item has MsgID 456789, so MsgID does not tell them apart, and
        // LastMessage carries MsgID 222.
        return "{\"ServiceMessages\":{\"TypeID\":0,\"Title\":\"服务通知\",\"Icon\":\"\",\"NonUnreadText\":\"订单状态及信息变动\",\"UnreadCount\":8,\"Items\":[{\"MsgID\":456789,\"MsgServiceID\":32,\"BizType\":\"ALL\",\"Title\":\"测试环境Title一个超长超长超长超长超长超长的测试的消息\",\"PostTime\":\"\",\"Content\":\"测试环境Content一个超长超长超长超长超长超长的测试的消息\",\"Icon\":\"\",\"BatchCode\":\"\",\"MsgType\":\"\",\"RedirectUrl\":\"\"},{\"MsgID\":456789,\"MsgServiceID\":32,\"BizType\":\"ALL\",\"Title\":\"测试环境Title一个超长超长超长超长超长超长的测试的消息\",\"PostTime\":\"\",\"Content\":\"测试环境Content一个超长超长超长超长超长超长的测试的消息\",\"Icon\":\"\",\"BatchCode\":\"\",\"MsgType\":\"\",\"RedirectUrl\":\"\"},{\"MsgID\":456789,\"MsgServiceID\":32,\"BizType\":\"ALL\",\"Title\":\"测试环境Title一个超长超长超长超长超长超长的测试的消息\",\"PostTime\":\"\",\"Content\":\"测试环境Content一个超长超长超长超长超长超长的测试的消息\",\"Icon\":\"\",\"BatchCode\":\"\",\"MsgType\":\"\",\"RedirectUrl\":\"\"},{\"MsgID\":456789,\"MsgServiceID\":32,\"BizType\":\"ALL\",\"Title\":\"测试环境Title一个超长超长超长超长超长超长的测试的消息\",\"PostTime\":\"\",\"Content\":\"测试环境Content一个超长超长超长超长超长超长的测试的消息\",\"Icon\":\"\",\"BatchCode\":\"\",\"MsgType\":\"\",\"RedirectUrl\":\"\"},{\"MsgID\":456789,\"MsgServiceID\":32,\"BizType\":\"ALL\",\"Title\":\"测试环境Title一个超长超长超长超长超长超长的测试的消息\",\"PostTime\":\"\",\"Content\":\"测试环境Content一个超长超长超长超长超长超长的测试的消息\",\"Icon\":\"\",\"BatchCode\":\"\",\"MsgType\":\"\",\"RedirectUrl\":\"\"}]},\"NonServiceMessages\":[{\"TypeID\":2,\"Title\":\"互动消息\",\"Icon\":\"\",\"UnreadCount\":0,\"Items\":[{\"MsgID\":456789,\"MsgServiceID\":32,\"BizType\":\"ALL\",\"Title\":\"测试环境Title一个超长超长超长超长超长超长的测试的消息\",\"PostTime\":\"\",\"Content\":\"测试环境Content一个超长超长超长超长超长超长的测试的消息\",\"Icon\":\"\",\"BatchCode\":\"\",\"MsgType\":\"\",\"RedirectUrl\":\"\"}]},{\"TypeID\":4,\"Title\":\"出行助手\",\"Icon\":\"\",\"UnreadCount\":0,\"Items\":[{\"MsgID\":456789,\"MsgServiceID\":32,\"BizType\":\"ALL\",\"Title\":\"测试环境Title一个超长超长超长超长超长超长的测试的消息\",\"PostTime\":\"\",\"Content\":\"测试环境Content一个超长超长超长超长超长超长的测试的消息\",\"Icon\":\"\",\"BatchCode\":\"\",\"MsgType\":\"\",\"RedirectUrl\":\"\"}]}],\"LastMessage\":{\"PostTime\":\"000\",\"MsgID\":222}}";
    }

    /**
     * Returns null when the gate fails; otherwise it builds a new BizOffModel with a fixed menu
     * title and a fresh menu list.
     */
    public static BizOffModel makeFakeBizOffModel() {
        if (!canGoTestCode()) {
            return null;
        }
        BizOffModel model = new BizOffModel();
        model.menuTitle = "抱歉，页面升级，请重新发起咨询。";
        model.menuList = new ArrayList<>();
        // Adds two menus, indexes 0 and 1, whose title and subTitle end with their index and which
        // share one page address.
        for (int i = 0; i < 2; i++) {
            BizOffModel.OffMenu menu = new BizOffModel.OffMenu();
            menu.title = "测试title, index = " + i;
            menu.subTitle = "测试subTitle, index = " + i;
            menu.url = "https://m.ctrip.com";
            model.menuList.add(menu);
        }
        return model;
    }
}
