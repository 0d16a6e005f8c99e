/*
 * Turns chat messages into one-line summary texts and answers small questions about them, such as
 * whether the current user is mentioned or which actions mean local deletion. checkMessageType is
 * the main entry. It tests recall states before content type and, for group chats, prefixes most
 * texts with the sender's name from fromNickGroup. Sender names come from the local group member
 * store or the conversation service. When no distinct display name exists, they fall back to
 * StringUtil.encryptUID of the user id. Labels are read from string resources through
 * StringResUtil.
 */
package ctrip.android.imkit.utils;

import android.content.Context;
import android.text.TextUtils;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.IAudioController;
import ctrip.android.imkit.dependent.ChatUserManager;
import ctrip.android.imkit.manager.AudioPlayManager;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.mbconfig.SystemRevokeConfig;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.conversation.IMConversationService;
import ctrip.android.imlib.sdk.db.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.model.IMAudioMessage;
import ctrip.android.imlib.sdk.model.IMCardMessage;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.model.IMFileMessage;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMImageMessage;
import ctrip.android.imlib.sdk.model.IMLocationMessage;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.imlib.sdk.model.IMRemindMessage;
import ctrip.android.imlib.sdk.model.IMTextMessage;
import ctrip.android.imlib.sdk.utils.MessageUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.kit.utils.StringResUtil;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMessageHandlerUtil {
    /**
     * Requires a non-null message. The content must be a remind message whose remind list, parsed
     * as a JSON array, holds the ChatUserManager login uid, compared ignoring case. Malformed JSON
     * or any other content type gives false.
     */
    public static boolean isAtMe(IMMessage message) {
        IMMessageContent messageContent = message.getContent();
        if (messageContent != null && messageContent instanceof IMRemindMessage) {
            try {
                JSONArray remindUserList = new JSONArray(((IMRemindMessage) messageContent).getRemindUserList());
                if (remindUserList != null) {
                    for (int i = 0; i < remindUserList.length(); i++) {
                        if (!TextUtils.isEmpty(remindUserList.get(i).toString())) {
                            if (remindUserList.get(i).toString().equalsIgnoreCase(ChatUserManager.getLoginUid())) {
                                return true;
                            }
                        }

                    }
                }
            } catch (Exception e) {}
        }
        return false;
    }

    /**
     * Returns the remind message's content text, or null for a null message or any other content
     * type.
     */
    public static String getRemindBody(IMMessage message) {
        if (message != null) {
            IMMessageContent messageContent = message.getContent();
            if (messageContent != null && messageContent instanceof IMRemindMessage) {
                return ((IMRemindMessage) messageContent).getContent();
            }
        }
        return null;
    }

    /**
     * Recall checks run first, so a recalled message shows its recall notice instead of its former
     * content. Returns null for a null message, for null content, or for a content type not
     * handled below.
     */
    public static String checkMessageType(IMMessage message) {
        if (message != null) {
            // 他人发送的撤销消息
            if (MessageUtil.isOtherRevokeMessage(message)) {
                return getOtherRevokeMessageText(message, "");
            }

            // 系统发送的撤销消息
            if (MessageUtil.isSystemRevokeMessage(message)) {
                return getSystemRevokeMessageText(message);
            }

            if (message != null) {
                IMMessageContent messageContent = message.getContent();

                if (messageContent != null) {
                    // 普通文本消息
                    if (messageContent instanceof IMTextMessage) {
                        // In a group chat the text reads like "Name:hello"; in other conversations
                        // the prefix is empty.
                        return fromNickGroup(message) + ((IMTextMessage)messageContent).getText();
                    }
                    // 图片消息
                    else if (messageContent instanceof IMImageMessage) {
                        return fromNickGroup(message) + "[" + StringResUtil.getString2(R.string.key_commons_main_label_message_center_image) + "]";
                    }
                    // 链接消息
                    else if (messageContent instanceof IMCardMessage) {
                        return fromNickGroup(message) + "[" + StringResUtil.getString2(R.string.key_commons_main_label_message_center_link) + "]";
                    }
                    // 地理位置消息
                    else if (messageContent instanceof IMLocationMessage) {
                        return fromNickGroup(message) + "[" + StringResUtil.getString2(R.string.key_commons_main_label_message_center_location) + "]";
                    }
                    // 语音消息
                    else if (messageContent instanceof IMAudioMessage) {
                        return fromNickGroup(message) + "[" + StringResUtil.getString2(R.string.key_commons_main_label_message_center_voice) + "]";
                    }
                    // 文件消息
                    else if (messageContent instanceof IMFileMessage) {
                        return fromNickGroup(message) + "[" + StringResUtil.getString2(R.string.key_im_servicechat_file) + "]";
                    }
                    // 自定义消息
                    else if (messageContent instanceof IMCustomMessage) {
                        try {
                            JSONObject jsonObject = new JSONObject(((IMCustomMessage) messageContent).getContent());
                            String action = jsonObject.optString("action", "");
                            // Action CBZ02, matched ignoring case, shows only the bracketed
                            // voice-call label with no sender prefix. Other custom messages show
                            // the prefix plus the JSON title, or nothing after the prefix if title
                            // is absent.
                            if (StringUtil.equalsIgnoreCase(action, "CBZ02")) {
                                return String.format("[%s]", StringResUtil.getString2(R.string.key_im_servicechat_voice_ptop));
                            } else {
                                return fromNickGroup(message) + jsonObject.optString("title", "");
                            }
                        } catch (Exception re) {
                            return "";
                        }

                    } else if (messageContent instanceof IMRemindMessage) {
                        // Remind messages show only their text, with no sender prefix, unless the
                        // current account is in the remind list. In that case the mention label,
                        // the sender prefix and the text are joined. The account here comes from
                        // IMLoginService rather than from ChatUserManager as in isAtMe.
                        String text = ((IMRemindMessage) messageContent).getContent();
                        String tag = fromNickGroup(message);

                        String remindList = ((IMRemindMessage) messageContent).getRemindUserList();
                        // An empty remind list skips JSON parsing and returns the bare text.
                        if (TextUtils.isEmpty(remindList))
                            return text;

                        try {
                            String myAccount = IMSDK.getService(IMLoginService.class).currentAccount();
                            JSONArray array = new JSONArray(remindList);
                            for (int i = 0; i < array.length(); i++) {
                                if (array.get(i).toString().equalsIgnoreCase(myAccount)) {
                                    return StringResUtil.getString2(R.string.key_im_servicechat_mention_bementioned) + tag + text;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return text;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Builds the sender prefix for group chats only; other conversation types get an empty string.
     * A member display name that is empty, or equal to the sender id ignoring case, is replaced by
     * encryptUID of the id. For example, sender "abc" listed as "ABC" becomes encryptUID("abc")
     * followed by a colon.
     */
    private static String fromNickGroup(IMMessage message) {
        String fromNick = "";
        if (message.getConversationType() == ConversationType.GROUP_CHAT) {
            String groupId = message.getPartnerJId();
            String senderJId = message.getSenderJId();
            IMGroupMember member = CTChatGroupMemberDbStore.instance().getGrogupMember(groupId, senderJId);
            if (member != null) {
                fromNick = member.getDisPlayPersonName();
            }
            if (TextUtils.isEmpty(fromNick) || fromNick.toLowerCase(Locale.getDefault()).equalsIgnoreCase(senderJId.toLowerCase(Locale.getDefault()))) {
                fromNick = StringUtil.encryptUID(senderJId);
            }
            fromNick += ":";
        }
        return fromNick;
    }

    /**
     * Fills the recall-from-other resource, used as a format string with one argument, with the
     * sender's name. In group chats the name comes from the member store with the same fallback as
     * fromNickGroup, and name is ignored. In other chats a non-empty name wins, else the
     * conversation's display title, else encryptUID of the partner id. checkMessageType passes an
     * empty name, so it always takes the lookup path.
     */
    public static String getOtherRevokeMessageText(IMMessage baseMessage, String name) {
        String sendName = StringResUtil.getString2(R.string.key_im_servicechat_recall_fromother);

        // A missing resource returns a single space, not an empty string.
        if (TextUtils.isEmpty(sendName))
            return " ";

        String partnerJId = baseMessage.getPartnerJId();
        if (baseMessage.getConversationType() == ConversationType.GROUP_CHAT) {
            String groupDisplayName = "";
            String senderJId = baseMessage.getSenderJId();
            IMGroupMember member = CTChatGroupMemberDbStore.instance().getGrogupMember(partnerJId, senderJId);
            if (member != null) {
                groupDisplayName = member.getDisPlayPersonName();
            }
            if (TextUtils.isEmpty(groupDisplayName) || groupDisplayName.toLowerCase(Locale.getDefault()).equalsIgnoreCase(senderJId.toLowerCase(Locale.getDefault()))) {
                // group member
                groupDisplayName = StringUtil.encryptUID(senderJId);
            }
            sendName = String.format(sendName, groupDisplayName);
        } else if (TextUtils.isEmpty(name)) {
            // Two talk
            String userName = "";
            IMConversation converstaionInfo = IMSDK.getService(IMConversationService.class).converstaionInfo(partnerJId, false);
            if (converstaionInfo != null) {
                userName = converstaionInfo.getDisplayTitle();
            }

            if (TextUtils.isEmpty(userName)) {
                sendName = String.format(sendName, StringUtil.encryptUID(partnerJId));
            } else {
                sendName = String.format(sendName, userName);
            }
        } else {
            sendName = String.format(sendName, name);
        }
        return sendName;
    }

    /**
     * Parses the message's bizType as an integer and asks SystemRevokeConfig for the matching tip.
     * A null message, a null bizType or a non-numeric one leaves bizType at -1, since the parse
     * error is caught.
     */
    public static String getSystemRevokeMessageText(IMMessage baseMessage) {
        int bizType = -1;
        try {
            bizType = Integer.valueOf(baseMessage != null ? baseMessage.getBizType() : String.valueOf(bizType));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return SystemRevokeConfig.getRevokeTip(bizType);
    }

    /**
     * The message is not consulted; every self-recall shows the same resource text.
     */
    public static String getSelfRevokeMessageText(IMMessage baseMessage) {
        return StringResUtil.getString2(R.string.key_im_servicechat_recall_fromyou);
    }

    /**
     * Stops playback only when ChatMessageManager reports this audio message as the one playing
     * for callback; otherwise nothing happens.
     */
    public static void revokeAndStopAudioMessage(Context context, IAudioController callback, IMAudioMessage audioMessage) {
        if (ChatMessageManager.instance().isAudioPlaying(callback, audioMessage)) {
            AudioPlayManager.instance().stopAnyway(context);
        }
    }

    /**
     * True only for actions NBZ04 and NHT09, compared case-sensitively; null or any other action
     * gives false.
     */
    public static boolean checkDeleteLocal(String action) {
        if ("NBZ04".equals(action) || "NHT09".equals(action)) {
            return true;
        }
        return false;
    }
}
