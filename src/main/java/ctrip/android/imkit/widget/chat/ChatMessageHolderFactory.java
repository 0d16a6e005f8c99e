/*
 * Turns a chat message into an integer view type and turns that integer back into a BaseChatHolder
 * that renders it. getViewType reads the message's recall state, content class, the "action" of
 * custom or custom-system content, and its send direction, and returns a TYPE_ constant or a
 * number handed out at registration. createChatHolder switches on that number to build the holder,
 * and goes to the registration lists for numbers it does not know. The built-in constants fill 0
 * to 82 plus two negatives, and registered numbers come from one shared static counter that starts
 * at 1000. All of this state is static and shared by every caller in the process, so registration
 * has to happen before getViewType sees the messages it should claim.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;

import ctrip.android.imkit.extend.ChatExtendHolderFactory;
import ctrip.android.imkit.extend.ChatExtendObject;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMFileMessage;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMLocationMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMRemindMessage;
import ctrip.android.imlib.sdk.model.IMSystemMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.model.IMUnSupportMessage;
import ctrip.android.imlib.sdk.model.IMVideoMessage;
import ctrip.android.imlib.sdk.utils.MessageUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class ChatMessageHolderFactory {

    /**
     * Both negative values lie outside the built-in block 0–82 and below the registered block that
     * starts at 1000. createChatHolder has no case for TYPE_LOADING, TYPE_TIME or TYPE_EVENT, so
     * those values go through the default branch, where no registered entry can match them, and
     * they end as ChatUnsupportedMessageHolder.
     */
    public static final int TYPE_LOADING      = -1;               // 加载
    /**
     * getViewType does not produce this value. Only a caller that passes it to createChatHolder
     * directly gets ChatUnknownMessageHolder.
     */
    public static final int TYPE_UNKNOWN      = -2;               // view type 未知

    public static final int TYPE_TIME = 0;	                // 时间
    public static final int TYPE_EVENT = 1;		            // 事件
    public static final int TYPE_SYSTEM = 2;	            // 系统

    /**
     * For each SELF/OTHER pair, getViewType picks SELF only when the direction is
     * MessageDirection.SEND and OTHER for any other direction. createChatHolder rebuilds the flag
     * by comparing with the SELF constant, so one holder class serves both sides.
     */
    public static final int TYPE_TEXT_SELF = 3;				// 文本（自己）
    public static final int TYPE_TEXT_OTHER = 4;			// 文本（别人）
    public static final int TYPE_IMAGE_SELF = 5;			// 图片（自己）
    public static final int TYPE_IMAGE_OTHER = 6;	        // 图片（别人）
    public static final int TYPE_MIXED_SELF = 7;			// 混合消息（我发送的订单卡片，自己）
    public static final int TYPE_MIXED_OTHER = 8;			// 混合消息（来自客户的订单卡片，别人）
    public static final int TYPE_REMIND_SELF = 9;			// 提醒消息（自己）
    public static final int TYPE_REMIND_OTHER = 10;			// 提醒消息（别人）
    public static final int TYPE_LOCATION_SELF = 11;		// 定位消息（自己）
    public static final int TYPE_LOCATION_OTHER = 12;		// 定位消息（别人）
    public static final int TYPE_CUSTOM_SELF = 13;			// 自定义消息（自己）
    public static final int TYPE_CUSTOM_OTHER = 14;		    // 自定义消息（别人）
    public static final int TYPE_CUSTOM_SYS = 15;           // 自定义系统消息（别人）
    /**
     * Here OTHER is the smaller number (16) and SELF the larger (17), the reverse of the pairs
     * around it. Code must compare against the named constant and not infer side from odd or even
     * values.
     */
    public static final int TYPE_AUDIO_OTHER = 16;		    // 文字语音消息
    public static final int TYPE_AUDIO_SELF = 17;		    // 文字语音消息

    /**
     * Declared out of numeric order: SELF is 18 and OTHER is 19. Together with the audio pair,
     * this means the built-in values run without gaps from 0 to 82.
     */
    public static final int TYPE_P2P_AUDIO_OTHER = 19;      // 语音通话信息（别人）
    public static final int TYPE_P2P_AUDIO_SELF = 18;       // 语音通话信息（自己）

    public static final int TYPE_ORDER_SELF = 20;			// 订单消息（自己）
    public static final int TYPE_ORDER_OTHER = 21;			// 订单消息（别人）
    public static final int TYPE_QA_SELF = 22;              // q&a问答消息
    public static final int TYPE_QA_OTHER = 23;             // q&a问答消息
    public static final int TYPE_CUS_SCORE = 24;            // 营销评分消息（别人）

    public static final int TYPE_EMOTION_SELF = 25;			// 表情聊天（自己）
    public static final int TYPE_EMOTION_OTHER = 26;		// 表情聊天（别人）

    public static final int TYPE_EMAIL_SELF = 27;			// 邮箱（自己）
    public static final int TYPE_EMAIL_OTHER = 28;			// 邮箱（对方）
    public static final int TYPE_RECALL = 29;               // 撤回消息

    public static final int TYPE_UNSUPPORT_MESSAGE_SELF = 30;//不支持消息（自己）
    public static final int TYPE_UNSUPPORT_MESSAGE_OTHER = 31;//不支持消息（别人）
    public static final int TYPE_UNSUPPORT_SYS_MESSAGE = 32;//不支持系统消息

    public static final int TYPE_FILE_SELF = 33;//文件消息
    public static final int TYPE_FILE_OTHER = 34;//文件消息

    public static final int TYPE_GIFT_SELF = 35;
    public static final int TYPE_GIFT_OTHER = 36;

    public static final int TYPE_AI_RICH_SELF = 37;
    public static final int TYPE_AI_RICH_OTHER = 38;
    /**
     * TYPE_TYPING and TYPE_WAITING have no SELF/OTHER split, and getViewType returns them whatever
     * the message direction.
     */
    public static final int TYPE_TYPING = 39;
    public static final int TYPE_WAITING = 40;

    /**
     * This is a single type with no direction. createChatHolder builds ChatEBKRoomCardHolder for
     * it without a self flag.
     */
    public static final int TYPE_EBK_CARD = 41;//EBK房型卡片

    public static final int TYPE_EBK_ROOM_SELF = 42;//EBK订单房型卡自己
    public static final int TYPE_EBK_ROOM_OTHER = 43;//EBK订单房型卡客户
    public static final int TYPE_EBK_FAKE_QA_SELF = 44;
    public static final int TYPE_EBK_FAKE_QA_OTHER = 45;

    public static final int TYPE_CHAT_APPLY = 46;

    public static final int TYPE_EBK_AGENT_BUSY = 47;

    public static final int TYPE_COMMON_FAKE_QA_SELF = 48;
    public static final int TYPE_COMMON_FAKE_QA_OTHER = 49;

    public static final int TYPE_NOTIFY_CARD_SELF = 50;
    public static final int TYPE_NOTIFY_CARD_OTHER = 51;

    public static final int TYPE_SPEECH_SELF = 52;//语音问答
    public static final int TYPE_SPEECH_OTHER = 53;//语音问答

    public static final int TYPE_HIGH_LIGHT_HOTEL = 54;//高亮酒店卡片

    public static final int TYPE_HOTEL_RECOMMEND = 55;//系统推荐城市下以及相关酒店

    public static final int TYPE_EBK_DETAIL_SELF = 56;//EBK订单详情自己
    public static final int TYPE_EBK_DETAIL_OTHER = 57;//EBK订单详情客户

    public static final int TYPE_EBK_COUPON_SELF = 58;//EBK优惠券自己
    public static final int TYPE_EBK_COUPON_OTHER = 59;//EBK优惠券客户

    public static final int TYPE_EBK_BARGAIN_SELF = 60;//EBK议价自己
    public static final int TYPE_EBK_BARGAIN_OTHER = 61;//EBK议价客户

    public static final int TYPE_EBK_ARTICLE_SELF = 62;//EBK文章卡片自己
    public static final int TYPE_EBK_ARTICLE_OTHER = 63;//EBK文章卡片客户

    public static final int TYPE_EBK_ARTICLE_NEW = 64;//当前酒店发送的文章卡片

    public static final int TYPE_TOUR_ANNOUNCE = 65;//跟团行程公告

    public static final int TYPE_CHAT_TRAIN_ORDER = 66;//火车行程公告

    public static final int TYPE_BUS_END_TIP = 67;//巴士人工客服

    public static final int TYPE_BNB_ROOM_CARD = 68;//民宿图文详情卡片消息

    public static final int TYPE_TO_AGENT_FAILED_TIP = 69;//招人提示

    public static final int TYPE_EBK_BARGAIN_NEW = 70;//EBK议价卡片（新）

    public static final int TYPE_EBK_SWITCH_CHANGE = 71;//EBK离店开关

    public static final int TYPE_EBK_ORDER_CONFIRM = 72;//EBK订单确认单

    public static final int TYPE_VOIP_CALL_AGENT_SELF = 73;//通话消息

    public static final int TYPE_VOIP_CALL_AGENT_OTHER = 74;//通话消息

    public static final int TYPE_TRANSLATE_STATUS = 75;//消息翻译状态消息

    public static final int TYPE_TRANSFER_FINISH = 76;//通话转IM消息

    public static final int TYPE_SCREEN_SHOT_SELF = 77;//酒店案例图卡片

    public static final int TYPE_SCREEN_SHOT_OTHER = 78;//酒店案例图卡片

    public static final int TYPE_SELF_CARD_SELF = 79;//自助服务卡片

    public static final int TYPE_SELF_CARD_OTHER = 80;//自助服务卡片

    public static final int TYPE_VIDEO_SELF = 81;//视频消息
    public static final int TYPE_VIDEO_OTHER = 82;//视频消息
	
    /**
     * Holds the next view type to hand out. registerMessageType and registerCustomMessage both
     * read it and increase it by one for each new entry, so numbers are unique across both lists
     * and start above every built-in value.
     */
    private static int TYPE_REGISTER_MESSAGE_START_INDEX = 1000;
    /****************************************  注册的ViewHolder  *************************************/
    public static ArrayList<ChatExtendObject> mExtendType = new ArrayList<>();
    /**
     * Filled by registerCustomMessage and keyed by custom-message action string. getViewType reads
     * it through getCustomMessageObject, and createChatHolder searches it after mExtendType.
     */
    private static ArrayList<ChatExtendObject> mExtendCustomMessageType = new ArrayList<>();
    /**
     * 创建ViewHolder
     */
    @SuppressWarnings("unchecked")
    public static BaseChatHolder createChatHolder(ChatExtendObject chatExtendObject, Context context, int viewType) {
        // One switch maps each built-in number to a holder class. Paired types pass whether
        // viewType equals the SELF constant; for example, 6 (TYPE_IMAGE_OTHER) gives
        // ChatUserImageMessageHolder(context, false). The chatExtendObject argument is only read
        // for the two text types, and numbers with no case are left to the default branch.
        BaseChatHolder holder;
        switch (viewType) {
            case TYPE_UNKNOWN:
                holder = new ChatUnknownMessageHolder(context);
                break;
            case TYPE_SYSTEM:
                holder = new ChatSysMessageHolder(context);
                break;
	        case TYPE_TEXT_SELF:
            case TYPE_TEXT_OTHER:
                {
                    holder = null;
                    // A caller-supplied extension with a listener gets the first chance to supply
                    // the text holder. The listener is given the runtime class of chatExtendObject
                    // and the self flag. If it is absent or returns null, the stock
                    // ChatUserTextMessageHolder is built instead.
                    if (chatExtendObject != null && chatExtendObject.getListener() != null) {
                        holder = chatExtendObject.getListener().getItemHolder(chatExtendObject.getClass(), TYPE_TEXT_SELF == viewType);
                    }
                    if (holder == null){
                        holder = new ChatUserTextMessageHolder(context, TYPE_TEXT_SELF == viewType);
                    }
                }
                break;
            case TYPE_IMAGE_SELF:
            case TYPE_IMAGE_OTHER:
		{
                    holder = new ChatUserImageMessageHolder(context, TYPE_IMAGE_SELF == viewType);
                }
                break;
            case TYPE_SELF_CARD_SELF:
            case TYPE_SELF_CARD_OTHER:
                {
                    holder = new ChatUserSelfHelpCardHolder(context, TYPE_SELF_CARD_SELF == viewType);
                }
                break;
            case TYPE_MIXED_SELF:
            case TYPE_MIXED_OTHER:
                {
                    holder = new ChatUserMixedMessageHolder(context, TYPE_MIXED_SELF == viewType);
                }
                break;
            case TYPE_REMIND_SELF:
            case TYPE_REMIND_OTHER:
                {
                    holder = new ChatUserRemindMessageHolder(context, TYPE_REMIND_SELF == viewType);
                }
                break;
            case TYPE_VIDEO_SELF:
            case TYPE_VIDEO_OTHER:
                {
                    holder = new ChatUserVideoMessageHolder(context, viewType == TYPE_VIDEO_SELF);
                }
                break;
            case TYPE_LOCATION_SELF:
            case TYPE_LOCATION_OTHER:
                {
                    holder = new ChatUserLocationMessageHolder(context, TYPE_LOCATION_SELF == viewType);
                }
                break;
            case TYPE_CUSTOM_SELF:
            case TYPE_CUSTOM_OTHER:
                {
                    holder = new ChatUserCustomMessageHolder(context, TYPE_CUSTOM_SELF == viewType);
                }
                break;
            case TYPE_CUSTOM_SYS:
                {
                    holder = new ChatCustomSysMessageHolder(context);
                }
                break;
            case TYPE_AUDIO_SELF:
            case TYPE_AUDIO_OTHER:
                {
                    holder = new ChatUserAudioMessageHolder(context, TYPE_AUDIO_SELF == viewType);
                }
                break;

            case TYPE_P2P_AUDIO_SELF:
            case TYPE_P2P_AUDIO_OTHER:
                {
                    holder = new ChatUserP2PCallMessageHolder(context, TYPE_P2P_AUDIO_SELF == viewType);
                }
                break;

            case TYPE_ORDER_SELF:
            case TYPE_ORDER_OTHER:
                {
                    holder = new ChatUserOrderMessageHolder(context, TYPE_ORDER_SELF == viewType);
                }
                break;
            case TYPE_QA_SELF:
            case TYPE_QA_OTHER:
                {
                    holder = new ChatUserQAMessageHolder(context, TYPE_QA_SELF == viewType);
                }
                break;
            case TYPE_CUS_SCORE:
                {
                    holder = new ChatScoreMessageHolder(context);
                }
                break;
            case TYPE_EMOTION_SELF:
            case TYPE_EMOTION_OTHER:
                {
                    holder = new ChatUserEmotionMessageHolder(context, TYPE_EMOTION_SELF == viewType);
                }
                break;

            case TYPE_EMAIL_SELF:
            case TYPE_EMAIL_OTHER:
                {
                    holder = new ChatUserEmailMessageHolder(context,  TYPE_EMAIL_SELF == viewType);
                }
                break;
            case TYPE_RECALL:
                {
                    holder = new ChatRecallHolder(context);
                }
                break;
            case TYPE_UNSUPPORT_MESSAGE_SELF:
            case TYPE_UNSUPPORT_MESSAGE_OTHER:
                {
                    holder = new ChatUserUnSupportMessageHolder(context,  TYPE_UNSUPPORT_MESSAGE_SELF == viewType);
                }
                break;
            case TYPE_UNSUPPORT_SYS_MESSAGE:
                {
                    holder = new ChatUnsupportedMessageHolder(context);
                }
                break;
            case TYPE_FILE_SELF:
            case TYPE_FILE_OTHER:
                {
                    holder = new ChatUserFileMessageHolder(context,  TYPE_FILE_SELF == viewType);
                }
                break;
            case TYPE_GIFT_SELF:
            case TYPE_GIFT_OTHER:
                {
                    holder = new ChatUserGiftMessageHolder(context,  TYPE_GIFT_SELF == viewType);
                }
                break;
            case TYPE_TRANSFER_FINISH: // 通话转IM 消息
                {
                    holder = new ChatTransferFinishHolder(context);
                }
                break;

            case TYPE_VOIP_CALL_AGENT_SELF:
            case TYPE_VOIP_CALL_AGENT_OTHER:
                {
                    holder = new ChatUserCallAgentMsgHolder(context,  TYPE_VOIP_CALL_AGENT_SELF == viewType);
                }
                break;
            case TYPE_AI_RICH_SELF:
            case TYPE_AI_RICH_OTHER:
                {
                    holder = new ChatUserAIMessageHolder(context, TYPE_AI_RICH_SELF == viewType);
                }
                break;
            case TYPE_TYPING:
                {
                    // The self flag is fixed at false, the same value the OTHER variants receive,
                    // because getViewType returns one typing type for both directions.
                    holder = new ChatUserTypingMessageHolder(context, false);
                }
                break;
            case TYPE_WAITING:
                {
                    holder = new ChatWaitingMessageHolder(context);
                }
                break;
            case TYPE_EBK_CARD:
                {
                    holder = new ChatEBKRoomCardHolder(context);
                }
                break;
            case TYPE_EBK_ROOM_SELF:
            case TYPE_EBK_ROOM_OTHER:
                {
                    holder = new ChatUserEBKRoomMessageHolder(context, TYPE_EBK_ROOM_SELF == viewType);
                }
                break;
            case TYPE_EBK_FAKE_QA_SELF:
            case TYPE_EBK_FAKE_QA_OTHER:
                {
                    holder = new ChatUserQAFakeHolder(context, TYPE_EBK_FAKE_QA_SELF == viewType);
                }
                break;
            case TYPE_COMMON_FAKE_QA_SELF:
            case TYPE_COMMON_FAKE_QA_OTHER:
                {
                    holder = new ChatUserQAFakeV2Holder(context, TYPE_COMMON_FAKE_QA_SELF == viewType);
                }
                break;
            case TYPE_NOTIFY_CARD_SELF:
            case TYPE_NOTIFY_CARD_OTHER:
                {
                    holder = new ChatUserNotifyCardHolder(context, TYPE_NOTIFY_CARD_SELF == viewType);
                }
                break;
            case TYPE_CHAT_APPLY:
                {
                    holder = new ChatApplyingMessageHolder(context);
                }
                break;
            case TYPE_EBK_AGENT_BUSY:
                {
                    holder = new ChatUserAgentBusyHolder(context);
                }
                break;
            case TYPE_SPEECH_SELF:
            case TYPE_SPEECH_OTHER:
                {
                    holder = new ChatUserSpeechMessageHolder(context, TYPE_SPEECH_SELF == viewType);
                }
                break;
            case TYPE_HIGH_LIGHT_HOTEL:
                {
                    holder = new ChatEBKHighLightHolder(context);
                }
                break;
            case TYPE_HOTEL_RECOMMEND:
                {
                    holder = new ChatEBKRecommendMsgHolder(context);
                }
                break;
            case TYPE_EBK_DETAIL_SELF:
            case TYPE_EBK_DETAIL_OTHER:
                {
                    holder = new ChatUserEBKDetailHolder(context, TYPE_EBK_DETAIL_SELF == viewType);
                }
                break;
            case TYPE_EBK_COUPON_SELF:
            case TYPE_EBK_COUPON_OTHER:
                {
                    holder = new ChatUserEBKCouponHolder(context, TYPE_EBK_COUPON_SELF == viewType);
                }
                break;
            case TYPE_EBK_BARGAIN_SELF:
            case TYPE_EBK_BARGAIN_OTHER:
                {
                    holder = new ChatUserEBKBargainHolder(context, TYPE_EBK_BARGAIN_SELF == viewType);
                }
                break;
            case TYPE_EBK_BARGAIN_NEW:
                {
                    holder = new ChatEBKBargainNewHolder(context);
                }
                break;
            case TYPE_EBK_ARTICLE_SELF:
            case TYPE_EBK_ARTICLE_OTHER:
                {
                    holder = new ChatUserEBKArticleHolder(context, TYPE_EBK_ARTICLE_SELF == viewType);
                }
                break;
            case TYPE_EBK_ARTICLE_NEW:
                {
                    holder = new ChatEBKArticleNewHolder(context);
                }
                break;
            case TYPE_TOUR_ANNOUNCE:
                {
                    holder = new ChatUserTourAnnounceHolder(context);
                }
                break;
            case TYPE_CHAT_TRAIN_ORDER:
                {
                    holder = new ChatTrainQaIndexHolder(context);
                }
                break;
            case TYPE_BUS_END_TIP:
                {
                    holder = new ChatUserBusEndTipHolder(context);
                }
                break;
            case TYPE_BNB_ROOM_CARD:
                {
                    holder = new ChatBnBUICardHolder(context);
                }
                break;
            case TYPE_TO_AGENT_FAILED_TIP:
                {
                    holder = new ChatUserToAgentFailedHolder(context);
                }
                break;
            case TYPE_EBK_SWITCH_CHANGE:
                {
                    holder = new ChatEBKSettingCardHolder(context);
                }
                break;
            case TYPE_EBK_ORDER_CONFIRM:
                {
                    holder = new ChatEBKOrderConfirmHolder(context);
                }
                break;
            case TYPE_TRANSLATE_STATUS: // 翻译状态消息
                {
                    holder = new ChatTranslteStatusHolder(context);
                }
                break;
            case TYPE_SCREEN_SHOT_SELF:
            case TYPE_SCREEN_SHOT_OTHER: // 用户截屏／取消类消息
                {
                    holder = new ChatUserScreenShotCardHolder(context, TYPE_SCREEN_SHOT_SELF == viewType);
                }
                break;

            default:
                // 第一个匹配的注册项直接决定结果
                if (mExtendType != null && mExtendType.size() > 0) {
                    for (ChatExtendObject object : mExtendType) {
                        if (object != null  && object.getViewType() == viewType) {
                            if (object.getListener() != null) {
                                // The listener is always told true for the self flag, whatever the
                                // message direction. Its result is returned as it is, including
                                // null, without the fallback the text case applies.
                                return object.getListener().getItemHolder(object.getClass(), true);
                            }
                        }
                    }
                }
                // This list is reached only when no content-class registration produced a holder.
                // Its entries carry numbers from the same counter, so a registered number matches
                // at most one newly added entry.
                if (mExtendCustomMessageType != null && mExtendCustomMessageType.size() > 0) {
                    for (ChatExtendObject object : mExtendCustomMessageType) {
                        if (object != null  && object.getViewType() == viewType) {
                            if (object.getListener() != null) {
                                return object.getListener().getItemHolder(object.getClass(), true);
                            }
                        }
                    }
                }
                // Reached for TYPE_LOADING, TYPE_TIME, TYPE_EVENT, for numbers no one registered,
                // and for registered numbers whose listener is null.
                holder = new ChatUnsupportedMessageHolder(context);
                break;
        }
        return holder;
    }

    /**
     * 获取ViewType
     */
    public static int getViewType(IMMessage message, boolean supportEsimoWxCard) {
        // The checks run in a fixed order: recall first, then content class in the order listed,
        // and last the registered content classes. A content object that matches an earlier
        // instanceof never reaches getContentType, so registering a built-in content class has no
        // effect here.
        IMMessageContent content = message.getContent();
        int viewType;
        // Checked before the content class, so a recalled message of any kind, text or custom or
        // anything else, becomes TYPE_RECALL.
        if (MessageUtil.isRevokeMessage(message)) {
            // 撤回
            viewType = TYPE_RECALL;
        } else if (content instanceof IMTextMessage) {
            // 文本信息
            if (message.getMessageDirection() == MessageDirection.SEND) {
                viewType = TYPE_TEXT_SELF;
            } else {
                viewType = TYPE_TEXT_OTHER;
            }
        } else if (content instanceof IMSystemMessage) {
            // 系统信息
            viewType = TYPE_SYSTEM;
        } else if (content instanceof IMAudioMessage) {
            // 语音信息
            if (message.getMessageDirection() == MessageDirection.SEND) {
                viewType = TYPE_AUDIO_SELF;
            } else {
                viewType = TYPE_AUDIO_OTHER;
            }
        } else if (content instanceof IMCardMessage) {
            // 混合信息（订单卡片）
            if (message.getMessageDirection() == MessageDirection.SEND) {
                viewType = TYPE_MIXED_SELF;
            } else {
                viewType = TYPE_MIXED_OTHER;
            }
        } else if (content instanceof IMFileMessage) {
            if (message.getMessageDirection() == MessageDirection.SEND) {
                viewType = TYPE_FILE_SELF;
            } else {
                viewType = TYPE_FILE_OTHER;
            }
        } else if (content instanceof IMCustomMessage) {

            // 自定义信息，按 action 映射 ViewType
            try {
                // The custom payload is expected to be a JSON object string, and its "action"
                // field picks the type. Parsing failures are caught below and lead to the generic
                // custom type.
                String rawContent = ((IMCustomMessage) content).getContent();
                JSONObject json = new JSONObject(rawContent);
                // The "" default keeps action non-null, so the String switch cannot throw. A
                // payload with no "action" field goes to the default branch, where an empty action
                // matches nothing.
                String action = json.optString("action", "");
                // String cases match exactly and are case-sensitive. Each matched case returns at
                // once and skips the generic TYPE_CUSTOM_SELF/OTHER fallback below the try block.
                // Several actions share one type; for example, "CBZ04" and "CBZ10" both give the
                // QA pair.
                switch (action) {
                    case "CBZ02":
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_P2P_AUDIO_SELF;
                        } else {
                            return TYPE_P2P_AUDIO_OTHER;
                        }
                    case "CBZ03":
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_ORDER_SELF;
                        } else {
                            return TYPE_ORDER_OTHER;
                        }
                    case "CBZ05":
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_EMOTION_SELF;
                        } else {
                            return TYPE_EMOTION_OTHER;
                        }
                    case "CBZ07":
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_EMAIL_SELF;
                        } else {
                            return TYPE_EMAIL_OTHER;
                        }
                    case "CBZ04":
                    case "CBZ10":
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_QA_SELF;
                        } else {
                            return TYPE_QA_OTHER;
                        }
                    case "CHT01":
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_GIFT_SELF;
                        } else {
                            return TYPE_GIFT_OTHER;
                        }
                    case "CHT04":
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_AI_RICH_SELF;
                        } else {
                            return TYPE_AI_RICH_OTHER;
                        }
                    // These actions return a type with no direction check.
                    case "CBZ0003":
                        return TYPE_TYPING;
                    case "NBZ0001":
                        return TYPE_TRANSLATE_STATUS;
                    case "CBZ0001":
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_EBK_FAKE_QA_SELF;
                        } else {
                            return TYPE_EBK_FAKE_QA_OTHER;
                        }
                    case "CBZ0005":
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_COMMON_FAKE_QA_SELF;
                        } else {
                            return TYPE_COMMON_FAKE_QA_OTHER;
                        }
                    case "CBZ16":
                    case "CHT06":
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_NOTIFY_CARD_SELF;
                        } else {
                            return TYPE_NOTIFY_CARD_OTHER;
                        }
                    // Two actions map to one waiting type, and the direction is not consulted.
                    case "CBZ0004_1":
                    case "CBZ0004_2":
                        return TYPE_WAITING;
                    case "CBZ0002":
                        return TYPE_EBK_CARD;
                    case "CBZ12":
                        return TYPE_CHAT_APPLY;
                    case "CBZ11":
                    case "CBZ23":
                    case "CBZ0011":
                        return TYPE_EBK_AGENT_BUSY;
                    case "CBZ33":
                        return TYPE_TOUR_ANNOUNCE;
                    case "CBZ34":
                        return TYPE_BUS_END_TIP;
                    case "ebk_room_message":
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_EBK_ROOM_SELF;
                        } else {
                            return TYPE_EBK_ROOM_OTHER;
                        }
                    case "CBZ09":
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_SPEECH_SELF;
                        } else {
                            return TYPE_SPEECH_OTHER;
                        }
                    case "CBZ0006":
                    case "CBZ0008":
                        return TYPE_HIGH_LIGHT_HOTEL;
                    case "CBZ0007":
                        return TYPE_HOTEL_RECOMMEND;
                    case "CBZ24":
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_EBK_DETAIL_SELF;
                        } else {
                            return TYPE_EBK_DETAIL_OTHER;
                        }
                    case "CBZ25":
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_EBK_COUPON_SELF;
                        } else {
                            return TYPE_EBK_COUPON_OTHER;
                        }
                    case "CBZ26":
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_EBK_BARGAIN_SELF;
                        } else {
                            return TYPE_EBK_BARGAIN_OTHER;
                        }
                    case "CBZ27":
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_EBK_ARTICLE_SELF;
                        } else {
                            return TYPE_EBK_ARTICLE_OTHER;
                        }
                    case "CBZ31":
                        return TYPE_EBK_ARTICLE_NEW;
                    case "CBZ0009":
                        return TYPE_CHAT_TRAIN_ORDER;
                    case "CBZ120":
                        return TYPE_EBK_SWITCH_CHANGE;
                    case "CHT05":
                        return TYPE_BNB_ROOM_CARD;
                    case "CBZ45":
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_VOIP_CALL_AGENT_SELF;
                        } else {
                            return TYPE_VOIP_CALL_AGENT_OTHER;
                        }
                    case "CBZ47":
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_SCREEN_SHOT_SELF;
                        } else {
                            return TYPE_SCREEN_SHOT_OTHER;
                        }
                    case "local_CARD01":
                    case "CARD02":
                    case "local_CARD03":
                    case "CARD04": {
                        // 自助服务卡片
                        if (message.getMessageDirection() == MessageDirection.SEND) {
                            return TYPE_SELF_CARD_SELF;
                        } else {
                            return TYPE_SELF_CARD_OTHER;
                        }
                    }
                    // Reached for any action without a case above. The checks below are optional
                    // and flag-controlled, and a break here falls through to the generic custom
                    // type.
                    default:
                        // These extra actions are only recognised when the caller passes
                        // supportEsimoWxCard as true, and unlike the switch cases they are
                        // compared without regard to case. With the flag false, "CTL01" goes on to
                        // the registered-action lookup.
                        if (supportEsimoWxCard) {
                            if (StringUtil.equalsIgnoreCase(action, "CTL01")) {
                                if (message.getMessageDirection() == MessageDirection.SEND) {
                                    return TYPE_NOTIFY_CARD_SELF;
                                } else {
                                    return TYPE_NOTIFY_CARD_OTHER;
                                }
                            } else if (StringUtil.equalsIgnoreCase(action, "CTL03") || StringUtil.equalsIgnoreCase(action, "CTL04")) {
                                if (message.getMessageDirection() == MessageDirection.SEND) {
                                    return TYPE_COMMON_FAKE_QA_SELF;
                                } else {
                                    return TYPE_COMMON_FAKE_QA_OTHER;
                                }
                            }
                        }

                        // 注册的自定义消息匹配
                        ChatExtendObject customMessageObject = getCustomMessageObject(action);
                        if (customMessageObject != null && customMessageObject.getListener() != null) {
                            return customMessageObject.getViewType();
                        }
                        break;
                }
            } catch (Exception e) {
                // Any exception while parsing, such as text that is not a JSON object, is printed
                // and swallowed. The message then shows as the generic custom type for its
                // direction.
                e.printStackTrace();
            }
            // This is the fallback for custom content that no case, flag check or registration
            // claimed, and for payloads that failed to parse.
            if (message.getMessageDirection() == MessageDirection.SEND) {
                viewType = TYPE_CUSTOM_SELF;
            } else {
                viewType = TYPE_CUSTOM_OTHER;
            }
        } else if (content instanceof IMCustomSysMessage) {
            //自定义系统信息
            String action = ((IMCustomSysMessage) content).getAction();
            if (TextUtils.equals("NBZ22", action) || TextUtils.equals("NBZ24", action)) {
                viewType = ChatMessageHolderFactory.TYPE_CUS_SCORE;
            } else if (StringUtil.equalsIgnoreCase(action, "CHT04")) {
                // Of the custom-system actions, only this one depends on direction. The rest map
                // to single types.
                viewType = (message.getMessageDirection() == MessageDirection.SEND)
                        ? TYPE_AI_RICH_SELF : TYPE_AI_RICH_OTHER;
            } else if (StringUtil.equalsIgnoreCase(action, "CBZ34")) {
                viewType = ChatMessageHolderFactory.TYPE_BUS_END_TIP;
            }else if (StringUtil.equalsIgnoreCase(action,"NBZ48")
                    ||StringUtil.equalsIgnoreCase(action,"NBZ56")
                    ||StringUtil.equalsIgnoreCase(action,"NBZ60")) {
                //撤回酒店询价
                viewType = ChatMessageHolderFactory.TYPE_TO_AGENT_FAILED_TIP;
             } else if (StringUtil.equalsIgnoreCase(action, "NBZ55")) {
                 viewType = ChatMessageHolderFactory.TYPE_EBK_BARGAIN_NEW;
             } else if(StringUtil.equalsIgnoreCase(action, "local_NBZ57")){
                 //订单确认单
                 viewType = TYPE_EBK_ORDER_CONFIRM;
             } else if (StringUtil.equalsIgnoreCase(action, "NBZ65")) {
                viewType = TYPE_TRANSFER_FINISH;
            } else {
                viewType = ChatMessageHolderFactory.TYPE_CUSTOM_SYS;
            }
        } else if (content instanceof IMImageMessage) {
            if (message.getMessageDirection() == MessageDirection.SEND) {
                viewType = TYPE_IMAGE_SELF;
            } else {
                viewType = TYPE_IMAGE_OTHER;
            }
        } else if (content instanceof IMLocationMessage) {
            if (message.getMessageDirection() == MessageDirection.SEND) {
                viewType = TYPE_LOCATION_SELF;
            } else {
                viewType = TYPE_LOCATION_OTHER;
            }
        } else if (content instanceof IMRemindMessage) {
            if (message.getMessageDirection() == MessageDirection.SEND) {
                viewType = TYPE_REMIND_SELF;
            } else {
                viewType = TYPE_REMIND_OTHER;
            }
        } else if (content instanceof IMVideoMessage) {
            if (message.getMessageDirection() == MessageDirection.SEND) {
                viewType = TYPE_VIDEO_SELF;
            } else {
                viewType = TYPE_VIDEO_OTHER;
            }
        } else if (content instanceof  IMUnSupportMessage) {
            // Message types of 1000 and up are shown as a system-style unsupported notice with no
            // side; for example, 1000 gives TYPE_UNSUPPORT_SYS_MESSAGE. Lower values keep a side;
            // for example, 999 on a sent message gives TYPE_UNSUPPORT_MESSAGE_SELF.
            if (((IMUnSupportMessage)content).getMessageType() >= 1000) { // 未识别类型 非SDK不支持类型
                viewType = ChatMessageHolderFactory.TYPE_UNSUPPORT_SYS_MESSAGE;
            } else {
                if (message.getMessageDirection() == MessageDirection.SEND) {
                    viewType = TYPE_UNSUPPORT_MESSAGE_SELF;
                } else {
                    viewType = TYPE_UNSUPPORT_MESSAGE_OTHER;
                }
            }
        }
        else {
            // Content of any class not handled above is looked up among classes registered through
            // registerMessageType. The -1 meaning "not found" is turned into
            // TYPE_UNSUPPORT_SYS_MESSAGE, so the value TYPE_LOADING shares with it never leaves
            // this method.
            viewType = getContentType(content);
            if (viewType == -1) {
                viewType = TYPE_UNSUPPORT_SYS_MESSAGE;
            }
        }
        return viewType;
    }
    
    /**
     * Links a content class to the listener that builds its holder and gives it a view type. A
     * null class is ignored and takes no number. Re-registering replaces the listener but keeps
     * the first number, so types already handed to the list stay valid.
     */
    public static void registerMessageType(Class<?> clazz,ChatExtendHolderFactory listener) {
        if (clazz==null) return;
        LogUtil.d("IM_Liu","registerMessageType clazz = "+clazz.getName()+" type = "+TYPE_REGISTER_MESSAGE_START_INDEX);
        // The new entry takes the current counter value. It only keeps that value if it turns out
        // to be a new registration.
        ChatExtendObject extendObject = new ChatExtendObject(TYPE_REGISTER_MESSAGE_START_INDEX, clazz, listener);
        if (mExtendType == null) {
            mExtendType = new ArrayList<>();
        }
        // Matching relies on ChatExtendObject.equals. On a match the new entry inherits the stored
        // view type and replaces the old one, and the counter does not move. For example, with the
        // counter at 1001, registering class A again keeps 1000 and the counter stays 1001.
        int i = mExtendType.indexOf(extendObject);
        if (i > -1) {
            extendObject.setViewType(mExtendType.get(i).getViewType());
            mExtendType.set(i, extendObject);
        } else {
            mExtendType.add(extendObject);
            // The counter only advances when an entry is added, so each added entry owns its
            // number. The counter is shared with registerCustomMessage, so the two lists never
            // hand out the same number.
            TYPE_REGISTER_MESSAGE_START_INDEX++;
        }
    }
    /**
     * Links a custom-message action string to a holder listener and a fresh view type from the
     * shared counter. Unlike registerMessageType there is no null check on the class. getViewType
     * returns this type for the action only when no built-in or flag-controlled action matches it
     * first.
     */
    public static void registerCustomMessage(String action, Class<?> clazz, ChatExtendHolderFactory listener) {
        ChatExtendObject extendObject = new ChatExtendObject(action, TYPE_REGISTER_MESSAGE_START_INDEX, clazz, listener);
        if (mExtendCustomMessageType == null) {
            mExtendCustomMessageType = new ArrayList<>();
        }
        // A matching entry, as judged by ChatExtendObject.equals, is replaced by the new one,
        // which keeps the old view type and the old action string; only the class and listener
        // change. For example, if registerMessageType took 1000 and this action first took 1001,
        // re-registering it keeps 1001 and the counter stays at 1002.
        if (mExtendCustomMessageType.contains(extendObject)) {
            int i = mExtendCustomMessageType.indexOf(extendObject);
            extendObject.setViewType(mExtendCustomMessageType.get(i).getViewType());
            extendObject.setAction(mExtendCustomMessageType.get(i).getAction());
            mExtendCustomMessageType.set(i, extendObject);
        } else {
            mExtendCustomMessageType.add(extendObject);
            TYPE_REGISTER_MESSAGE_START_INDEX++;
        }
    }

    /**
     * Compares classes with equals, so only the exact registered class matches and a subclass of a
     * registered class does not. The first entry in registration order wins. Returns -1 when the
     * list is null or empty or nothing matches, which getViewType handles.
     */
    private static int getContentType(IMMessageContent content) {
        if (mExtendType != null && mExtendType.size() > 0) {
            for (int i = 0; i < mExtendType.size(); i++) {
                ChatExtendObject extendObject = mExtendType.get(i);
                if (extendObject != null && extendObject.getMessageClass() != null
                        && extendObject.getMessageClass().equals(content.getClass())) {
                    return extendObject.getViewType();
                }
            }
        }
        return -1;
    }
    /**
     * A null or empty action, or an empty registry, returns null at once, so payloads with no
     * action never match a registration. Otherwise this is a linear, case-sensitive search by
     * action, and the first match is returned even if its listener is null; the caller checks the
     * listener.
     */
    private static ChatExtendObject getCustomMessageObject(String action) {
        if (TextUtils.isEmpty(action) || mExtendCustomMessageType == null || mExtendCustomMessageType.size() == 0) {
            return null;
        }
        for (ChatExtendObject object : mExtendCustomMessageType) {
            if (object != null) {
                if (TextUtils.equals(action, object.getAction())) {
                    return object;
                }
            }
        }
        return null;
    }

}
