/*
 * Converts between uids, group ids and XMPP JIDs of the form name@domain/resource. Group JIDs use
 * "muc." followed by the configured domain. Parsing splits at the last "@" or last "/". It also
 * reads and writes the "im" extension element on Smack stanzas and looks up a member's group
 * nickname from the local store.
 */
package ctrip.android.imlib.sdk.utils;

import android.content.Context;

import ctrip.android.imlib.sdk.config.IMXmppConfig;
import ctrip.android.imlib.sdk.db.store.CTChatGroupMemberDbStore;
import ctrip.android.imlib.sdk.model.IMGroupMember;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;

/**
 * xmpp相关类，主要处理jid
 */
public class XmppUtil {
    /**
     * 根据单聊uid组装成jid
     */
    public static String buildJid(String uid) {
        // No check is made on uid; a null becomes the text "null" before the "@".
        return uid + "@" + IMXmppConfig.getXmppDomain();
    }

    /**
     * 从jid中解析出uid
     */
    public static String parseBareName(String jid) {
        if (jid == null) { return null; }
        int indexAt = jid.lastIndexOf("@");
        // Splits at the last "@": "u1@d" gives "u1". A string with no "@", or one starting with
        // it, is returned whole.
        return indexAt > 0 ? jid.substring(0, indexAt) : jid;
    }

    /**
     * 去掉jid中最后一个"/"之后的部分；没有"@"时补上域名
     */
    public static String parseBareJid(String jidStr) {
        if (jidStr == null) { return null; }
        String newJidStr = jidStr;
        int indexAt = jidStr.lastIndexOf("@");
        // With no usable "@" the domain is appended even if a "/" is present, so "u1/r" becomes
        // "u1/r@domain". Otherwise the text after the last "/" is removed, so "u1@d/res" becomes
        // "u1@d".
        if (indexAt <= 0) {
            newJidStr = jidStr + "@" + IMXmppConfig.getXmppDomain();
        } else {
            int lastSlachIndex = jidStr.lastIndexOf("/");
            if (lastSlachIndex > 0) {
                newJidStr = jidStr.substring(0, lastSlachIndex);
            }
        }
        return newJidStr;
    }

    /**
     * 根据群组id组装成jid
     */
    public static String getGroupId(String groupId) {
        return groupId + "@" + "muc" + "." + IMXmppConfig.getXmppDomain();
    }

    /**
     * 解析群组id
     */
    public static String parseGroupId(String groupJid) {
        return XmppUtil.parseBareName(groupJid);
    }

    /**
     * 解析群聊中的发送者
     */
    public static String parseGroupChatSender(String jid) {
        if (jid == null) { return null; }
        String sender = jid;
        int indexSlach = jid.lastIndexOf("/");
        if (indexSlach > 0) {
            sender = jid.substring(indexSlach + 1, jid.length());
        }
        return sender;
    }

    /**
     * 拼装转发群消息的senderId字段
     */
    public static String getGroupMessageSenderId(String groupId, String sender) {
        // Reverses parseGroupChatSender: group g1 and sender u2 give "g1@muc.<domain>/u2".
        return getGroupId(groupId) + "/" + sender;
    }


    /**
     * 获取群昵称
     */
    public static String getNickNameUserGroupNoUid(Context context, String uid, String groupId) {
        String nickName = "";
        // context is not used; the nickname comes only from the local group-member store, and the
        // result is "" when no row exists.
        IMGroupMember groupMember = CTChatGroupMemberDbStore.instance().getGrogupMember(groupId, uid);
        if (groupMember != null) {
            nickName = groupMember.getNick();
            return nickName;
        }
        return nickName;
    }



    /**
     * The SDK's own stanza kinds (send, send_result, input_state, sys_muc, sys_mam) and message
     * attributes (msgtype, biztype, localid, createtime, threadid, tip, ts) travel in one extension
     * element, since Smack parses only the standard message types.
     */
    public static final String IM_EXTENSION_ELEMENT = "im";
    public static final String IM_EXTENSION_NAMESPACE = "urn:xmpp:imserver";

    public static String imAttribute(Stanza stanza, String name) {
        ExtensionElement extension = stanza.getExtension(IM_EXTENSION_ELEMENT, IM_EXTENSION_NAMESPACE);
        // Null when the stanza has no "im" extension in that namespace, or has one that is not a
        // StandardExtensionElement.
        return extension instanceof StandardExtensionElement ? ((StandardExtensionElement) extension).getAttributeValue(name) : null;
    }

    public static boolean isImType(Stanza stanza, String type) {
        // The given type is the receiver of equals, so a missing attribute simply gives false;
        // type itself must not be null.
        return type.equals(imAttribute(stanza, "type"));
    }

    public static void setImType(Stanza stanza, String type) {
        // The built extension carries only the type attribute; any other im attributes have to be
        // added separately.
        stanza.addExtension(StandardExtensionElement.builder(IM_EXTENSION_ELEMENT, IM_EXTENSION_NAMESPACE)
                .addAttribute("type", type).build());
    }
}
