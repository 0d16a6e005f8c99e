package ctrip.android.imkit.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import ctrip.android.imkit.R;
import ctrip.android.imkit.ai.ExclusiveAgentSelectActivity;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.dependent.ChatUserManager;
import ctrip.android.imkit.manager.IMPlusManager;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.constant.MessageDirection;
import ctrip.android.imlib.sdk.constant.MessageType;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.group.IMGroupService;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.model.IMFileMessage;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMLocationMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMRemindMessage;
import ctrip.android.imlib.sdk.model.IMSystemMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.model.IMVideoMessage;
import ctrip.android.imlib.sdk.ubt.CTChatLogWriteUtil;
import ctrip.android.imlib.sdk.utils.MessageUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.view.h5.plugin.H5NavBarPlugin;
import ctrip.base.ui.sidebar.CtripSideBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 聊天列表辅助类
 */
public class ChatListUtil {
    /**
     * Returns the sender label shown beside a conversation's last message. Returns "" for a null
     * conversation, for "message_center" and "chat" types (compared ignoring case), and when there
     * is no last message.
     */
    public static String getNickName(IMConversation conversation) {
        if (conversation == null)
            return "";
        if ("message_center".equalsIgnoreCase(conversation.getType()) ||
                "chat".equalsIgnoreCase(conversation.getType())) {
            return "";
        }
        IMMessage imMessage = conversation.getChatMessage();
        if (imMessage == null) {
            return "";
        }
        String senderId = imMessage.getSenderJId();
        String uid = ChatUserManager.getLoginUid();
        // The masked form of the sender ID is computed first so it can serve both as the result
        // for the user's own or empty sender and as the fallback when no group member is found.
        String nickName = StringUtil.encryptUID(senderId);
        // An empty sender, or one equal to the logged-in UID ignoring case, skips the group lookup
        // and keeps the masked ID.
        if (TextUtils.isEmpty(senderId) || senderId.equalsIgnoreCase(uid)) {
            return nickName;
        }
        // The member is looked up by sender within the group named by the conversation's partner
        // ID. If no member is found, the masked sender ID from above is returned.
        IMGroupMember groupMember = IMSDK.getService(IMGroupService.class).groupMember(senderId, conversation.getPartnerId());
        if (groupMember != null) {
            nickName = groupMember.getDisPlayPersonName();
            // An empty display name falls back to the member's own user ID, masked the same way as
            // the sender ID.
            if (TextUtils.isEmpty(nickName)) {
                nickName = StringUtil.encryptUID(groupMember.getUserId());
            }
        }
        return nickName;
    }

    /**
     * Builds the preview text for a conversation's last message and sets display flags on the
     * model. The result always comes from IMTextMessage.obtain. needSender is only ever cleared
     * here, never set back to true, so the caller's starting value stands for received plain
     * messages.
     */
    public static IMTextMessage appendMessage(ChatListModel chatListModel, IMMessage imMessage) {

        IMTextMessage imTextMessage;
        // Revoke checks run before any content handling, so a revoked message always shows the
        // revoke notice instead of its content. These branches never touch the remind flag.
        if (MessageUtil.isSelfRevokeMessage(imMessage)) {
            // 自己撤回了一条消息
            String mess = ChatMessageHandlerUtil.getSelfRevokeMessageText(imMessage);
            chatListModel.setNeedSender(false);
            imTextMessage = IMTextMessage.obtain(mess);
        } else if (MessageUtil.isOtherRevokeMessage(imMessage)) {
            // 对方撤回了一条消息
            String mess = ChatMessageHandlerUtil.getOtherRevokeMessageText(imMessage, chatListModel.getTitle());
            chatListModel.setNeedSender(false);
            imTextMessage = IMTextMessage.obtain(mess);
        } else if (MessageUtil.isSystemRevokeMessage(imMessage)) {
            String mess = ChatMessageHandlerUtil.getSystemRevokeMessageText(imMessage);
            chatListModel.setNeedSender(false);
            imTextMessage = IMTextMessage.obtain(mess);
        } else {
            // The user's own sent messages never show a sender name.
            if (imMessage.getMessageDirection() == MessageDirection.SEND) {
                chatListModel.setNeedSender(false);
            }
            IMMessageContent imMessageContent = imMessage.getContent();
            String text = null;
            if (imMessageContent == null) {
                text = Constants.UNKNOWN_MESSAGE_TIP;
            } else if (imMessageContent instanceof IMCustomSysMessage) {
                IMCustomSysMessage customSysMessage = (IMCustomSysMessage) imMessageContent;
                text = customSysMessage.getTitle();
                chatListModel.setNeedSender(false);
            } else if (imMessageContent instanceof IMSystemMessage) {
                // Holds the text form of the unknown type value.
                String unknownText = "" + MessageType.UNKNOW.getValue();
                int systemMessageType = ((IMSystemMessage) imMessageContent).getType().getValue();
                chatListModel.setNeedSender(false);
                // Only system types 1001, 1002, 1003, 1006 and 1007 set a text here. Any other
                // type leaves the text as it was before this switch.
                switch (systemMessageType) {
                    case 1001:
                        text = ((IMSystemMessage) imMessageContent).getContent();
                        break;
                    case 1002:
                        text = ((IMSystemMessage) imMessageContent).getContent();
                        break;
                    case 1003:
                        text = ((IMSystemMessage) imMessageContent).getContent();
                        break;
                    case 1006:
                        text = ((IMSystemMessage) imMessageContent).getContent();
                        break;
                    case 1007:
                        try {
                            // Type 1007 carries JSON, and only its "title" is shown. Missing
                            // "title" gives "". Unparsable content is logged and replaced by the
                            // unknown-message tip.
                            JSONObject jsonObject = new JSONObject(((IMSystemMessage) imMessageContent).getContent());
                            text = jsonObject.optString("title", "");
                        } catch (Exception e) {
                            CTChatLogWriteUtil.logExceptionMessage(e, "appendMessageInfoParseContentMessage");
                            text = Constants.UNKNOWN_MESSAGE_TIP;
                        }
                        break;
                }
            } else if (imMessageContent instanceof IMTextMessage) {
                text = ((IMTextMessage) imMessageContent).getText();
            } else if (imMessageContent instanceof IMImageMessage) {
                text = "[" + StringResUtil.getString2(R.string.key_commons_main_label_message_center_image) + "]";
            } else if (imMessageContent instanceof IMCardMessage) {
                text = "[" + StringResUtil.getString2(R.string.key_commons_main_label_message_center_link) + "]";
            } else if (imMessageContent instanceof IMAudioMessage) {
                text = "[" + StringResUtil.getString2(R.string.key_commons_main_label_message_center_voice) + "]";
            } else if (imMessageContent instanceof IMLocationMessage) {
                text = "[" + StringResUtil.getString2(R.string.key_commons_main_label_message_center_location) + "]";
            } else if (imMessageContent instanceof IMFileMessage) {
                text = "[" + StringResUtil.getString2(R.string.key_im_servicechat_file) + "]";
            } else if (imMessageContent instanceof IMCustomMessage) {
                // The custom message content is JSON keyed by "action". Any parse failure is
                // logged and falls back to the unknown-message tip, so one bad payload cannot
                // break the list.
                try {
                    JSONObject jsonObject = new JSONObject(((IMCustomMessage) imMessageContent).getContent());
                    String action = jsonObject.optString("action", "");
                    // CBZ02 is matched ignoring case. The other actions must match exactly.
                    if (StringUtil.equalsIgnoreCase(action, "CBZ02")) {
                        text = "[" + StringResUtil.getString2(R.string.key_im_servicechat_voice_ptop) + "]";
                    } else if (TextUtils.equals(action, "CBZ03")) {
                        text = "[" + StringResUtil.getString2(R.string.chat_send_msg_order) + "]";
                    } else if (TextUtils.equals(action, "CHT05")) {
                        text = "[" + StringResUtil.getString2(R.string.chat_send_msg_bnb_card) + "]";
                    } else if (TextUtils.equals(action, "CBZ04") ||
                            TextUtils.equals(action, "CBZ10")) {
                        // For CBZ04 and CBZ10, ext.answer is preferred. optString returns "" when
                        // "answer" is absent, so the empty check below also covers a missing key
                        // and then uses "title".
                        JSONObject ext = jsonObject.optJSONObject("ext");
                        if (ext != null) {
                            text = ext.optString("answer");
                        }
                        text = TextUtils.isEmpty(text) ? jsonObject.optString("title") : text;
                    } else {
                        // Actions not listed above, including CBZ12, show the top-level "title",
                        // or "" if it is absent.
                        text = jsonObject.optString("title", "");
                    }

                    // CBZ12 still shows its title but hides the sender name.
                    if (TextUtils.equals(action, "CBZ12")) {
                        chatListModel.setNeedSender(false);
                    }
                } catch (Exception e) {
                    CTChatLogWriteUtil.logExceptionMessage(e, "appendMessageInfoParseContentMessage");
                    text = Constants.UNKNOWN_MESSAGE_TIP;
                }
            } else if (imMessageContent instanceof IMRemindMessage) {
                text = ((IMRemindMessage) imMessageContent).getContent();
            } else if (imMessageContent instanceof IMVideoMessage) {
                text = StringResUtil.getString2(R.string.imkit_msg_video);
            } else {
                text = Constants.UNSUPPORT_MESSAGE_TIP;
            }
            // The @-me flag is raised only for group chats with an unread mention in this
            // conversation. It is never cleared here, so the caller must reset it when reusing a
            // model.
            if (imMessage.getConversationType() == ConversationType.GROUP_CHAT
                    && IMSDK.getService(IMConversationService.class).hasUnReadAtMeMessageInConversation(imMessage.getPartnerJId())) {
                chatListModel.setRemindMe(true);
            }
            // A null or empty text is passed through as is.
            imTextMessage = IMTextMessage.obtain(text);
        }
        return imTextMessage;
    }

    /**
     * Builds the side bar menu and its click handler, then hands both to CtripSideBar. Each item's
     * tagName must equal, ignoring case, one of the strings checked in navigateTo. A tag with no
     * matching branch does nothing when tapped.
     */
    public static void processSideBar(final Activity activity) {
        ArrayList<H5NavBarPlugin.NavBarItem> navBarItemList = new ArrayList<>();
        //在此处配置侧边栏菜单项
        H5NavBarPlugin.NavBarItem item1 = new H5NavBarPlugin.NavBarItem();
        // Each icon is picked at random, so icons can change on every call and may repeat across
        // items.
        item1.imageResId = ChatListUtil.getRadomRes();
        item1.tagName = "flightIMPlus";
        item1.title = "机票IMPlus";
        navBarItemList.add(item1);

        H5NavBarPlugin.NavBarItem itemHotel = new H5NavBarPlugin.NavBarItem();
        itemHotel.imageResId = ChatListUtil.getRadomRes();
        itemHotel.tagName = "hotelIMPlus";
        itemHotel.title = "酒店IMPlus";
        navBarItemList.add(itemHotel);

        H5NavBarPlugin.NavBarItem CARSThread = new H5NavBarPlugin.NavBarItem();
        CARSThread.imageResId = ChatListUtil.getRadomRes();
        CARSThread.tagName = "CARIMPlus";
        CARSThread.title = "租车售前";
        navBarItemList.add(CARSThread);

        H5NavBarPlugin.NavBarItem ebkThread = new H5NavBarPlugin.NavBarItem();
        ebkThread.imageResId = ChatListUtil.getRadomRes();
        ebkThread.tagName = "EBKIMPlus";
        ebkThread.title = "EBK售前";
        navBarItemList.add(ebkThread);

        H5NavBarPlugin.NavBarItem tourIMPlus = new H5NavBarPlugin.NavBarItem();
        tourIMPlus.imageResId = ChatListUtil.getRadomRes();
        tourIMPlus.tagName = "TourIMPlus";
        tourIMPlus.title = "度假IMPlus";
        navBarItemList.add(tourIMPlus);

        H5NavBarPlugin.NavBarItem trnIMPlus = new H5NavBarPlugin.NavBarItem();
        trnIMPlus.imageResId = ChatListUtil.getRadomRes();
        trnIMPlus.tagName = "TRNIMPlus";
        trnIMPlus.title = "火车IMPlus";
        navBarItemList.add(trnIMPlus);

        H5NavBarPlugin.NavBarItem exclusive = new H5NavBarPlugin.NavBarItem();
        exclusive.imageResId = ChatListUtil.getRadomRes();
        exclusive.tagName = "exclusivePage";
        exclusive.title = "专属列表";
        navBarItemList.add(exclusive);

        H5NavBarPlugin.NavBarItem fltReson = new H5NavBarPlugin.NavBarItem();
        fltReson.imageResId = ChatListUtil.getRadomRes();
        fltReson.tagName = "fltResonPage";
        fltReson.title = "ToManual";
        navBarItemList.add(fltReson);

        H5NavBarPlugin.NavBarItem fltFeedback1 = new H5NavBarPlugin.NavBarItem();
        fltFeedback1.imageResId = ChatListUtil.getRadomRes();
        fltFeedback1.tagName = "fltFeedPage1";
        fltFeedback1.title = "FeedImg";
        navBarItemList.add(fltFeedback1);

        H5NavBarPlugin.NavBarItem fltFeedback2 = new H5NavBarPlugin.NavBarItem();
        fltFeedback2.imageResId = ChatListUtil.getRadomRes();
        fltFeedback2.tagName = "fltFeedPage2";
        fltFeedback2.title = "FeedTip";
        navBarItemList.add(fltFeedback2);

        H5NavBarPlugin.NavBarItem itemBnb = new H5NavBarPlugin.NavBarItem();
        itemBnb.imageResId = ChatListUtil.getRadomRes();
        itemBnb.tagName = "bnbCard";
        itemBnb.title = "民宿单聊";
        navBarItemList.add(itemBnb);

        H5NavBarPlugin.NavBarItem itemCar = new H5NavBarPlugin.NavBarItem();
        itemCar.imageResId = ChatListUtil.getRadomRes();
        itemCar.tagName = "domesticCar";
        itemCar.title = "用车(停用)";
        navBarItemList.add(itemCar);


        // The handler captures the activity passed in. Every branch opens its screen from that
        // activity.
        CtripSideBar.SideItemClickEvent event = new CtripSideBar.SideItemClickEvent() {
            @Override
            public void navigateTo(String tagName) {

                if ("hotelIMPlus".equalsIgnoreCase(tagName)) {
                    String uri = "ctrip://wireless/chat_customerServiceChat?bizType=1341&pageId=10320664999&ext=ewogICAgImFpUGFyYW0iOiB7CiAgICAgICAgIm9yZGVyaWQiOiAiMzAyMDA2OTc3MCIsCiAgICAgICAgImNhc2V2YWx1ZSI6ICIwIgogICAgfSwKICAgICJvcmRlckluZm8iOiB7CiAgICAgICAgImN0eXBlIjogIk9SRCIsCiAgICAgICAgImNpZCI6ICIzMDIwMDY5NzcwIiwKICAgICAgICAiZGVzYyI6ICIx6Ze05Y2V5Lq66Ze0IDI05pelLTI15pelICAiLAogICAgICAgICJ0aXRsZSI6ICJseXRlc3Q0IiwKICAgICAgICAiYnUiOiAiSFRMIgogICAgfQp9 ";
                    ChatH5Util.openUrl(activity, uri, null);
                } else if ("exclusivePage".equalsIgnoreCase(tagName)) {
                    Intent intent = new Intent(activity, ExclusiveAgentSelectActivity.class);
                    activity.startActivity(intent);
                } else if ("flightIMPlus".equalsIgnoreCase(tagName)) {
                    String extStr = "{\"aiParam\":{\"profile\":\"{\\\"PageFrom\\\":7,\\\"coordinate\\\":2}\",\"orderid\":\"6459037856\",\"casevalue\":\"0\"},\"orderInfo\":{\"ctype\":\"ORD\",\"cid\":\"6459037856\",\"desc\":\"demo测试订单描述\",\"title\":\"demo测试订单标题\",\"amount\":\"500\"}}";
                    // The ext string is parsed into a nested JSON object rather than being stored
                    // as a string. bizType and pageId are passed as strings.
                    com.alibaba.fastjson.JSONObject params = new com.alibaba.fastjson.JSONObject();
                    params.put("ext", com.alibaba.fastjson.JSONObject.parseObject(extStr));
                    params.put("bizType", "1325");
                    params.put("pageId", "9999");
                    IMPlusManager.startChatFromBusinessJob(activity, params, null);
                }else if ("TourIMPlus".equalsIgnoreCase(tagName)) {
                    String extStr = "{\"aiParam\":{\"orderid\":\"3068700381\",\"casevalue\":\"0\"},\"orderInfo\":{\"bu\":\"\",\"ctype\":\"ORD\",\"cid\":\"3068700381\",\"desc\":\"度假测试订单描述\",\"title\":\"度假测试订单标题\",\"amount\":\"500\"}}";
                    com.alibaba.fastjson.JSONObject params = new com.alibaba.fastjson.JSONObject();
                    params.put("ext", com.alibaba.fastjson.JSONObject.parseObject(extStr));
                    params.put("bizType", "1105");
                    params.put("pageId", "9999");
                    // Unlike the flight and train entries, this request also carries a
                    // thirdPartytoken key.
                    params.put("thirdPartytoken", "YOUR_THIRD_PARTY_TOKEN");
                    IMPlusManager.startChatFromBusinessJob(activity,params,null);
                } else if ("TRNIMPlus".equalsIgnoreCase(tagName)) {
                    String extStr = "{\"aiParam\":{\"orderid\":\"3068700381\",\"casevalue\":\"0\"},\"orderInfo\":{\"bu\":\"TRN\",\"ctype\":\"ORD\",\"cid\":\"3068700381\",\"desc\":\"火车测试订单描述\",\"title\":\"火车测试订单标题\",\"amount\":\"500\"}}";
                    com.alibaba.fastjson.JSONObject jsonObject = new com.alibaba.fastjson.JSONObject();
                    jsonObject.put("ext", com.alibaba.fastjson.JSONObject.parseObject(extStr));
                    jsonObject.put("bizType", "1302");
                    jsonObject.put("pageId", "9999");
                    IMPlusManager.startChatFromBusinessJob(activity, jsonObject, null);
                } else if ("EBKIMPlus".equalsIgnoreCase(tagName)) {
                    String url = "ctrip://wireless/chat_customerServiceChat?bizType=1356&isPreSale=1&sceneCode=2&pageId=c_inhtlroomde_ebktocim&ext=eyJjYXJkSW5mbyI6eyJkZXNjIjoi5aSn5bqKNDQtNTRNNS0yNuWxgjLkurrlhaXkvY8iLCJpbWdVcmwiOiJodHRwOiAvL2RpbWcwNC5jLWN0cmlwLmNvbS9pbWFnZXMvZmQvaG90ZWwvZzYvTTA5L0QyLzhDL0NnZ1lzMWNMU0d5QUNaUVpBQUNkaHY3cy1RVTg3NV9DXzEzMF8xMzBfUTkwLmpwZyIsInRpdGxlIjoi5bCK6LS15ZWG5Yqh5oi/KCjmnInnqpcpKSJ9LCJvcmRlckluZm8iOnsiYW1vdW50IjoiIiwiYnUiOiJIVExQUyIsImNpZCI6MCwiY3R5cGUiOiIiLCJzdXBwbGllcklkIjoiMDAxMTIyMzM0NCIsImN1cnJlbmN5IjoiIn19";
                    ChatH5Util.openUrl(activity, url, null);
                } else if ("CARIMPlus".equalsIgnoreCase(tagName)) {
                    String url = "ctrip://wireless/chat_customerServiceChat?bizType=1379&isPreSale=1&sceneCode=2&pageId=c_inhtlroomde_ebktocim&ext=eyJjYXJkSW5mbyI6eyJkZXNjIjoi5aSn5bqKNDQtNTRNNS0yNuWxgjLkurrlhaXkvY8iLCJpbWdVcmwiOiJodHRwOiAvL2RpbWcwNC5jLWN0cmlwLmNvbS9pbWFnZXMvZmQvaG90ZWwvZzYvTTA5L0QyLzhDL0NnZ1lzMWNMU0d5QUNaUVpBQUNkaHY3cy1RVTg3NV9DXzEzMF8xMzBfUTkwLmpwZyIsInRpdGxlIjoi5bCK6LS15ZWG5Yqh5oi/KCjmnInnqpcpKSJ9LCJvcmRlckluZm8iOnsiYW1vdW50IjoiIiwiYnUiOiJIVExQUyIsImNpZCI6MCwiY3R5cGUiOiIiLCJzdXBwbGllcklkIjoiMDAxMTIyMzM0NCIsImN1cnJlbmN5IjoiIn19";
                    ChatH5Util.openUrl(activity, url, null);
                } else if ("fltResonPage".equalsIgnoreCase(tagName)) {
                    String uri = "ctrip://wireless/chat_customerServiceChat?bizType=1325&pageId=10320608519&ext=eyJhaVBhcmFtIjp7ImNhc2V2YWx1ZSI6IjIwMSIsIm9yZGVyaWQiOiIzMDQ0ODkzMzIyIiwib3JpZ2luIjoiMiJ9LCJvcmRlckluZm8iOnsiYW1vdW50IjoiNjAwIiwiYnUiOiJGTFQiLCJjaWQiOiIzMDQ0ODkzMzIyIiwiY3R5cGUiOiJPUkQiLCJjdXJyZW5jeSI6IkNOWSIsImRlc2MiOiIyMDE45bm0MTDmnIgyMOaXpSAx5Lq6IiwidGl0bGUiOiLjgJDljZXnqIvjgJEgTUY4MDk1ICDmna3lt54t5aSn6L+eIn19&sceneCode=1&&toManualReason=5b2T5YmN6Iiq54+t5peg5rOV6YCA56Wo";
                    ChatH5Util.openUrl(activity, uri, null);
                } else if ("fltFeedPage1".equalsIgnoreCase(tagName)) {
                    String uri = "ctrip://wireless/chat_feedBack?isPreSale=1&sceneCode=0&bizType=1325&channel=FLT&pageId=66767667&thirdPartytoken=&toManualReason=&imgInfo=eyJ1cmwiOiAiaHR0cHM6Ly9kaW1nLmZ3cy5xYS5udC5jdHJpcGNvcnAuY29tL2ltYWdlcy96YzA4MTAwMDAwMDAwOWxzNjBGQTEuanBnIiwiaGVpZ2h0IjogIjQzMiIsIndpZHRoIjogIjIxNiIsInRpcCI6ICLoi6XmnInpl67popjmiKrlsY/vvIzor7fngrnlh7vlj7PkuIvop5LliqDlj7fmjInpkq7lj5HpgIHlm77niYcifQ==";
                    ChatH5Util.openUrl(activity, uri, null);
                } else if ("fltFeedPage2".equalsIgnoreCase(tagName)) {
                    String uri = "ctrip://wireless/chat_feedBack?isPreSale=1&sceneCode=0&bizType=1325&channel=FLT&pageId=66767667&thirdPartytoken=&toManualReason=&imgInfo=eyJ1cmwiOiAiIiwiaGVpZ2h0IjogIiIsIndpZHRoIjogIiIsInRpcCI6ICLoi6XmnInpl67popjmiKrlsY/vvIzor7fngrnlh7vlj7PkuIvop5LliqDlj7fmjInpkq7lj5HpgIHlm77niYcifQ==";
                    ChatH5Util.openUrl(activity, uri, null);
                } else if ("bnbCard".equalsIgnoreCase(tagName)) {
                    String uri = "ctrip://wireless/h5?url=Y3RyaXA6Ly93aXJlbGVzcy9jaGF0X2NoYXQ/Yml6dHlwZT01JnVpZD1faW10amMyMjMyNjM3Mzc3JnRpdGxlPTQ0Q1E1cUdENklpTjQ0Q1I1YkNQNXJpRjVwYXc1NnVsNkxhajVhU041YnlQVEU5R1ZDRG92NnJsbzZ2bHNMdz0mZGlnZXN0PTVvaVI1THVzNTVxRVRFOUdWT1dka09pUXZlUzZqdVM0Z09TNHF1ZU9yK1dpZytXNXZlbWRtZSs4ak9tNG4raXZyZWlLc2VtbW1lZWFoT21ybU9haG8rV3dqK1dNdXUrOGpPUzRqdWkvcXVXanErV3d2T1dicmVXTXV1aS9rZVdjcU9XU3ErV3d1dSs4aU9pM25lZW11ell1TmVXRnJPbUhqTys4ak9lNnBqRTE1WWlHNlpLZjU1cUU2TDJtNTZpTDc3eUo0NENDNWFhQzVvS281cGl2NVpXRzVZcWg1WWU2NWJldTc3eU01Wnl3NlpPQk1UYmxqN2ZudXI4ejU2dVo2TGV2NVkyejVZK3Y1NXUwNkw2KzZiNlo2Wml6NkxldjVwYXc1WnU5NlptRjVZMmE2S2VJNUxpdDViK0Q0NENDRFFyb3Y1bnBoNHptc3FIbW5Jbmx1SUxrdUszbHY0UG5tb1Rtc0xUbXM2WG1vNjdtbnBmdnZJem5tN2prdjZIbWg0TGx2cGZsajVIbmpyRG5tb1RrdmFEa3ZKcmxnYmJwZ1lmbGthamxtN1RwZ1kzbG5MRG5tb1Rtc3Jub2o1em9pckhwcHBudnZJRU5DdWVKdWVhRWoraWpoZW1sc09lYWhPV1RpT2F2bE9TNnV1V3dqK1d4aSsrOGpPV0ltK2FFaithMmd1bTRwdVdpbWUrOGpPV05pT1dRanVpUXZlV2NzT2VxbCtXa2x1ZWFoT2FGdGVhSGt1ZWFoT21ZcytXRmllV1NqT21qanVhWnIrKzhqT2V0aWVXK2hlYUhndVcrbCtlVW4rYTB1K2VhaE9TOW9PYWRwZVdQa2VlT3NDRWdEUXJscnFMbGpvWGt1SzNscEs3bm1vVGt1SURsdktEbGpwL21uS2ptb1l6dnZJem1sNkxvZzczcG1hcmt2TFRtZ3FqbGtvemxycmJrdXJybW5JdmxqNHZsaGJIbGtJem1yS0xvZ1pwd1lYSjBlZWVhaE9hWHR1V0ZpZVM1bithWXIrUzRnT2FzdnVtaW5PV0F2T2VJaHVpaHFPZWFoT2VMck9lcmkrVzNwZVM5bk9lcm1lKzhnUTBLNTRPdDU0aXg1cGVGNktHTTVZK0s1N3VHNklxQzVvNm41NXFFNW9pUjVMdXM1cStVNUwyZzVwdTA1b2VDNWI2WDVhYUM1TDJWNVp5bzVwZUY2WUNVNWErNzVvbSs1TGlBNUxpcTVhNko1WVdvNzd5TTZJaVM2WUNDNzd5TTVyaUY1clNCNTVxRTZhbS81NnVaNDRDQzVMaTY1cTJrNVp5bzZMK1o2WWVNNzd5TTVvaVI1THVzNVllRzVhU0g1THFHNVp1OTZabUY1NStsNVpDTjVaT0I1NG1NNTVxRTU0RzI1WVczNVkrSzVZMnI1clcwNks2KzVwYTk3N3lNNTd1MTVwK1U1cmlGNXJTQjU1cUU1YnFLNUxpSzU1U281Wk9CNDRDQ0RRcm1pSkhrdTZ6bm1vVG9vNFhrdjY3cG80N21vTHptbUsvbGpKZm1yS2Zucm9EbnVxYnBvNDdrdUk1TVQwWlU2YU9PNXFDODU1cUU1N3VUNVpDSUxPYUl2K1M0dStleXZ1Vy9nK2l1dnVpdW9lYU1rZW1BaWVXNGcrZTlydVd1cE9XR2hlaWpoZW1sc09XU2pPV2pnZWVVdStPQWd1UzZqT1d4Z3VXTnArV3VwT1M0dXVhZWdlZXVnT2FYcGVXOGorbWpqdWFndk9pdXZ1aXVvZU9BZ2cwSzVZV281YkdMNmF1WTZZQ2ZWMGxHU2VpbWh1ZWJsaXdnNUxpSjZJK3g1Nm02NkxDRDc3eU01cGE1NWFTcTVZNm81NVMxNXJhSTVxK1M1cCtjNzd5TTVwNlg1WWFGNTRPdDVyQzA1Wm1vNzd5TTVZMmE1TGlXNXJTWDZLR2o1cHk2Nzd5TTVyYXk1cG0yNTVTMTZLZUc3N3lNNVlhdzU2Nng3N3lNVkU5VVQrYTBnZVdGdCtPQWd1V09xT2FJdittRmplYWNpZWV1Z09XTmxlbWtrT1dGdCsrOGpPUzZsT2FZbitlNnArbUZrdVc2bCtXVGdlaTBxT1c2aXVTNGl1ZVVxT1dUZ2VPQWd1YTBsK1dQa2Vhd3RPT0FnZWF5a09hMXRPbWNzdVdTak9tbW1lZWFndW1BaWVlVXFPbXJtT1dUZ2VpMHFPYUVqK1drcCtXSXFlaTBuZVM5cythV3I4S3U1Wk9CNTRtTTQ0Q0NEUXJpZ0pqbmxKL210THZtbUsva3U0RGt1WWp2dkovbGtvemt2YURsbHB6bXJLTG5tb1RrdUlEbGlJZmxuS2prdUlEb3RiY2g0b0NaRFFyamdKRG1vWVBvaUkzamdKSGt2SnJtaUpEa3VMcm1ncWpsbHB6bXJLTG5tb1RrdUlEbGlJZmt1WXZrdUlEdnZJRT0manVtcFVybD1ZM1J5YVhBNkx5OTNhWEpsYkdWemN5OW9OVDl3WVhSb1BXbHViaTEyTWlad1lXZGxQV2x1WkdWNExtaDBiV3dqWkdWMFlXbHNMekl6T0RJNU9DNW9kRzFzSm5CeWFXTmxQVE01T0NaamFHRnVibVZzYVdROU1UQW1hWE5JYVdSbFRtRjJRbUZ5UFZsRlV3PT0maW1hZ2VVcmw9YUhSMGNITTZMeTl3YVdNeUxtWjJkQzUwZFdwcFlTNWpiMjB2ZFhCc2IyRmtMMnhoYm1Sc2IzSmtkVzVwZEM5a1lYbGZNVGN3TkRJeUwzUm9kVzFpTHpJd01UY3dOREl5TVRRek9USTNOVGN4TjE4M01EQmZORFkzTG1wd1p3PT0mcHJpY2U9NzcrbE16azQmdW5pdElkPTIzODI5OA==&type=3";
                    ChatH5Util.openUrl(activity, uri, null);
                } else if ("domesticCar".equalsIgnoreCase(tagName)) {
                    String uri = "ctrip://wireless/chat_customerServiceChat?bizType=1381&pageId=10320608519&sceneCode=1&&toManualReason=5b2T5YmN6Iiq54+t5peg5rOV6YCA56Wo";
                    ChatH5Util.openUrl(activity, uri, null);
                }
            }
        };
        // The list is passed in the order the items were added above.
        CtripSideBar.loadCtripSideBar(navBarItemList, activity, event);
    }

    /**
     * Returns one of the five rating drawables at random. Math.random() is in [0, 1), so the index
     * runs from 0 to 4. For example, 0.99 × 5 = 4.95, which becomes index 4, and index 5 is never
     * produced.
     */
    private static int getRadomRes() {

        List<Integer> imgList = Arrays.asList(R.drawable.imkit_rate_score_one, R.drawable.imkit_rate_score_two, R.drawable.imkit_rate_score_three,
                R.drawable.imkit_rate_score_four, R.drawable.imkit_rate_score_five);
        int index = (int) (Math.random() * imgList.size());
        return imgList.get(index);
    }

    /**
     * Unread badge text capped at max: 150 with max 99 gives "99+", or "99" without the suffix.
     */
    public static String mergeUnreadSuffix(int max, int unreadCount, boolean withSuffix) {
        if (unreadCount <= max) {
            return String.valueOf(unreadCount);
        }
        return withSuffix ? max + "+" : String.valueOf(max);
    }

    /**
     * Opens the notification message page. When the new IM list is enabled, the V3 page gets the
     * service, message ID and post time. Otherwise only serviceId is used, and msgId and postTime
     * are ignored.
     */
    public static boolean gotoNotifyRN(Context context, String serviceId, String msgId, String postTime) {
        return IMPlusUtil.isIMNewList()
                ? gotoNotifyMessageRNPageV3(context, serviceId, msgId, postTime)
                : gotoNotifyMessageRNPage(context, serviceId);
    }

    /**
     * Appends the type ID to the query as given. A null ID becomes the text "null".
     */
    private static boolean gotoNotifyMessageRNPage(Context context, String typeID) {
        String url = "/rn_message/main.js?Mail_PreviousPage=messagelist&CRNModuleName=RNMessage&CRNType=1&isShowWhiteNavbar=yes"
                + "&MsgServiceID=" + typeID;
        return ChatH5Util.openUrl(context, url);
    }

    private static boolean gotoNotifyMessageRNPageV3(Context context, String typeId, String msgId, String msgPostTime){
        // String.format inserts each value as given. A null argument appears as "null" in the URL.
        String url = String.format("/rn_message/_crn_config?CRNModuleName=RNMessage&CRNType=1&initialPage=MessageList&currentTypeID=%s&currentMsgID=%s&currentMsgPostTime=%s",typeId,msgId,msgPostTime);
        return ChatH5Util.openUrl(context, url);
    }
}
