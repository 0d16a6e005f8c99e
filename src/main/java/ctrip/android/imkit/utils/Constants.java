/*
 * Holds values shared across the chat kit: business type ids used to classify conversations, chat
 * status codes, broadcast actions, list item type keys, a request code, prompt texts, and the
 * static list of pinned conversation ids with its helpers. The prompt and tip strings are read
 * from resources once, when the class is first loaded, so they keep the language in effect at that
 * moment.
 */
package ctrip.android.imkit.utils;

import ctrip.android.imkit.R;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.kit.utils.StringResUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Constants {
    /**
     * Mutable static fields with no locking. preCallNum starts empty while the two ids start null.
     */
    public static String preCallNum = "";
    public static String preCallMsgId;
    public static String preCallLocalId;

    public static final String IM_MAP_BIZTYPE = "im";

   /**
    * The list constants are fixed-size Arrays.asList views, so add and remove on them throw
    * UnsupportedOperationException.
    */
   public static final List<Integer> CONVERSATION_BIZ_TYPE_FLIGHT = Arrays.asList(1325, 1335);
   public static final List<Integer> CONVERSATION_BIZ_TYPE_HOTEL_AI = Arrays.asList(1341);
   /**
    * Naming CONVERSATION_BIZ_TYPE_CUSTOM_SERVICE before its declaration works because it is a
    * compile-time constant, so this list holds 1381, 1334 and 1110.
    */
   public static final List<Integer> CONVERSATION_BIZ_TYPE_HOTEL_PAGE_AI = Arrays.asList(1381, 1334, Constants.CONVERSATION_BIZ_TYPE_CUSTOM_SERVICE);
   public static final List<Integer> CONVERSATION_BIZ_TYPE_COMMON_AI = Arrays.asList(1328, 1338, 1342, Constants.CONVERSATION_BIZ_TYPE_CUSTOM_SERVICE);
   public static final List<Integer> CONVERSATION_BIZ_TYPE_PRE_SALE = Arrays.asList(1356, 1399, 1379, 1531);
   public static final List<Integer> CONVERSATION_BIZ_TYPE_EBK_TOUR = Arrays.asList(1405, 1406, 1407, 1415);   // 国内线上跟团游
   /**
    * The value 1409 also appears below as CONVERSATION_BIZ_TYPE_SPECIAL_CAR.
    */
   public static final List<Integer> CONVERSATION_BIZ_TYPE_DOMESTI_BUS = Arrays.asList(1409);                  // 国内特价巴士

    public static final List<Integer> CONVERSATION_BIZ_TYPE_APPLYING = Arrays.asList(1357);

    public static final int CONVERSATION_BIZ_TYPE_BNB = 5;                    //民宿
    public static final int CONVERSATION_BIZ_TYPE_CAR = 108;                   //接送机
    public static final int CONVERSATION_BIZ_TYPE_TRAIN = 1302;                //火车票
    public static final int CONVERSATION_BIZ_TYPE_HOTEL_EMAIL = 114;           //酒店邮箱订单ID
    public static final int CONVERSATION_BIZ_TYPE_HOTEL = 1003;                //国内酒店

    public static final int CONVERSATION_BIZ_TYPE_TOUR = 1105;                 //国内跟团游（业务线定义的）
    public static final int CONVERSATION_BIZ_TYPE_TOUR_EBK = 1115;             //国内跟团游（ebooking定义的）
    public static final int CONVERSATION_BIZ_TYPE_SPECIAL_CAR = 1409;          //国内特价巴士
    public static final int CONVERSATION_BIZ_TYPE_CUSTOM_SERVICE = 1110;       // 客服聊天标识

    public static final int IMKIT_CHAT_STATUS_ONLINE = 1;
    public static final int IMKIT_CHAT_STATUS_BUSY = 2;
    public static final int IMKIT_CHAT_STATUS_LEAVE = 3;
    public static final int IMKIT_CHAT_STATUS_OFFLINE = 4;
    public static final int IMKIT_CHAT_STATUS_OTHER = 0;

    public static final String ACTION_OFFLINE_MESSAGE = "ctrip.business.push.receiver.1.2043";
    public static final String ACTION_ONLINE_MESSAGE = IMSDKConfig.ACTION_CHAT_MESSAGE;
    public static final String ACTION_NET_CHANGED = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String ACTION_LOCATION_SUCCESS = "ctrip.location.coordinate.success";

    public static final String MESSAGE_FROM_ONLINE_PUSH = "onlinepush";
    public static final String MESSAGE_FROM_OFFLINE_PUSH = "offlinepush";

    public static final String UNKNOWN_MESSAGE_TIP = StringResUtil.getString2(R.string.key_commons_main_label_message_center_message_cannot_be_shown);
    public static final String UNSUPPORT_MESSAGE_TIP = StringResUtil.getString2(R.string.imkit_msg_unsupport);
    /**
     * Reads the same resource as UNSUPPORT_MESSAGE_TIP, so both hold the same text.
     */
    public static final String UNSUPPORT_SYS_MESSAGE_TIP = StringResUtil.getString2(R.string.imkit_msg_unsupport);


    public static final String LIST_TYPE_MESSAGE = "message_center";
    public static final String LIST_TYPE_GROUP_CHAT = "groupchat";
    public static final String LIST_TYPE_CHAT = "chat";
    public static final String LIST_TYPE_LEAST_DIVIDER = "message_least_divider";
    public static final String LIST_TYPE_TOP_DIVIDER = "message_tip_divider";
    public static final String LIST_TYPE_FOOTER = "message_footer";

    public static final int REQ_CODE_CHOOSE_FILE = 104;

    public static final int IMKIT_NEW_MAIN_BLUE = 0xFF287DFA;

    /**
     * Not final, so unlike transferPromote it can be reassigned at run time.
     */
    public static String typingPrompt = StringResUtil.getString2(R.string.key_im_servicechat_partnerinput);
    public static final String transferPromote  = StringResUtil.getString2(R.string.key_im_servicechat_transfer);

    /**
     * Ids of the conversations pinned to the top of the chat list, kept for this login.
     */
    public static final List<String> mTops = Collections.synchronizedList(new ArrayList<String>());

    public static void addTopConversationID(String id) {
        // Locks the synchronized list's own monitor so the contains check and the add run as one
        // step. Without it, two threads could both add the same id. Null ids and ids already
        // present are ignored.
        synchronized (mTops) {
            if (id != null && !mTops.contains(id)) {
                mTops.add(id);
            }
        }
    }

    public static void removeTopConversationID(String id) {
        // remove and clear rely on the list's internal locking. Since add never stores duplicates,
        // remove deletes the id's only entry.
        mTops.remove(id);
    }

    public static void clearAllTops() {
        mTops.clear();
    }
}
