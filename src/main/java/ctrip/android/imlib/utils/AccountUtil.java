package ctrip.android.imlib.utils;

import ctrip.android.imlib.ChatConfig;

/**
 * Jid helpers: single chats are "uid@domain", groups "groupId@muc.domain", and a group message
 * comes from "groupId@muc.domain/senderUid".
 */
public class AccountUtil {

    public static String buildJid(String uid) {
        return uid + "@" + ChatConfig.getServiceDomain();
    }

    public static String getGroupId(String groupId) {
        return groupId + "@" + "muc" + "." + ChatConfig.getServiceDomain();
    }

    /**
     * The part before the last "@"; a jid without one is returned as it is.
     */
    public static String parseBareName(String jid) {
        if (jid == null) {
            return null;
        }
        int indexAt = jid.lastIndexOf("@");
        return indexAt > 0 ? jid.substring(0, indexAt) : jid;
    }

    /**
     * The part after the last "/"; a jid without one is returned as it is.
     */
    public static String parseGroupChatSender(String jid) {
        if (jid == null) {
            return null;
        }
        int indexSlash = jid.lastIndexOf("/");
        return indexSlash > 0 ? jid.substring(indexSlash + 1) : jid;
    }
}
