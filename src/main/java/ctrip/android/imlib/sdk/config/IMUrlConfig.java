/*
 * Builds the endpoints the SDK calls. Most are relative SOA paths made of a service code, "/json/"
 * and a method name. The service code is the one held in IMSDKConfig, or a fixed code for a few
 * endpoints. Upload endpoints are absolute URLs chosen from the SDK options' envType each time
 * they are requested. Several builders log the result at debug level.
 */
package ctrip.android.imlib.sdk.config;

import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;

import java.util.Locale;

public class IMUrlConfig {

    private static CTChatLogger logger = CTChatLogger.getLogger(IMUrlConfig.class);

    public static String getGroupSettingInfoURL() {
        return getBaseSOAUrl() + "getPartnerDetail";
    }

    public static String getQuitGroupUrl() {
        return getBaseSOAUrl() + "quitGroup";
    }

    public static String getSendHttpMessageUrl() {
        return getBaseSOAUrl() + "sendMessage";
    }

    public static String getSetMyNickNameInGroupUrl() {
        return getBaseSOAUrl() + "updateGroupConfig";
    }

    public static String getMuteConversationStatusUrl() {
        return getBaseSOAUrl() + "updateMsgBlockConfig";
    }

    public static String getVoiceUploadUrl() {
        String url;
        // envType must be set, because switching on a null enum throws NullPointerException.
        switch (IMSDK.getSDKOptions().envType) {
            case FAT:
                url = "http://voice-upload.fat.example/voice/v1/api/";
                break;
            case UAT:
                url = "http://voice-upload.uat.example/voice/v1/api/";
                break;
            case PRD:
            // Any other environment, such as LPT, falls through to the production upload host.
            default:
                url = "https://upload.prd.example/voice/v1/api/";
                break;
        }
        logger.d("voice upload url is : " + url);
        return url;
    }

    public static String getNewImageUploadUrl() {
        String url;
        switch (IMSDK.getSDKOptions().envType) {
            case FAT:
                url = "http://image-upload.fat.example/image/v1/api/";
                break;
            case UAT:
                url = "http://image-upload.uat.example/image/v1/api/";
                break;
            case PRD:
            default:
                url = "https://upload.prd.example/image/v1/api/";
                break;
        }
        logger.d("image upload url is : " + url);
        return url;
    }

    /**
     * Reads the current service code on each call, so a later IMSDKConfig.setServiceCode changes
     * every URL built afterwards.
     */
    private static String getBaseSOAUrl() {
        return getBaseSOAUrlWithServiceCode(IMSDKConfig.getServiceCode());
    }

    private static String getBaseSOAUrlWithServiceCode(int serviceCode) {

        // The code is turned into a string first, so the locale cannot change its digits; e.g.
        // 11679 gives "11679/json/", and adding "sendMessage" gives "11679/json/sendMessage".
        String url = String.format(Locale.getDefault(), "%s/json/", String.valueOf(serviceCode));
        logger.d("base soa url is : " + url);
        return url;
    }

    public static String getConversationLatestMessagesUrlINBulk() {
        return getBaseSOAUrl() + "getLatestMessageInBulk";
    }

    public static String getGroupMessagesByGidSentUid() {
        return getBaseSOAUrl() + "getGroupMessagesByGidSentUid";
    }

    public static String getRemoveConversationUrl() {  //删除会话
        return getBaseSOAUrl() + "RemoveConversation";
    }

    public static String getAdviceOfReadUrl() {
        return getBaseSOAUrl() + "putAdviceOfReadByMsgId";   //put update advice Of Read status
    }

    public static String getUserInfoUrl() {
        return getBaseSOAUrl() + "getPartnerInfo";   //get User Info
    }

    public static String getGroupMembersUrl() {
        return getBaseSOAUrl() + "getGroupMembersEn";   //get group members
    }

    public static String getCreateThreadUrl() {

        return getBaseSOAUrl() + "createThread";   //创建线程
    }


    public static String getThreadInfoUrl() {
        return getBaseSOAUrl() + "getThread";   //get thread info
    }

    public static String getDeleteMessageUrl() {

        return getBaseSOAUrl() + "removeMessage";   //delete message
    }


    public static String getLatestConversationsUrl() {
        return getBaseSOAUrl() + "getLatestConversation";
    }



    public static String getMessageCenterList() {
        // Uses the fixed service code 10612 instead of the configured one, so these message-center
        // paths stay the same after setServiceCode.
        String url = getBaseSOAUrlWithServiceCode(10612) + "getMainMsgList";
        logger.d("messagecenter list url is : " + url);
        return url;
    }

    public static String deleteMessageCenterInfo() {
        String url = getBaseSOAUrlWithServiceCode(10612) + "deleteMsgService";
        logger.d("deleteMessageCenterInfo url is : " + url);
        return url;
    }

    public static String deleteMessageCenterInfoV3() {
        String url = getBaseSOAUrlWithServiceCode(10612) + "DeleteAppMessages";
        logger.d("deleteMessageCenterInfo url is : " + url);
        return url;
    }


    public static String getAllOPStatusURL() {
        return getBaseSOAUrl() + "getChatPartnerStatus";
    }

    public static String getCarTipUrl() {
        // Fixed service code 11036, giving "11036/json/imWords".
        String url = getBaseSOAUrlWithServiceCode(11036) + "imWords";
        logger.d("getCarTipUrl is : " + url);
        return url;
    }

    public static String getContactUrl() {
        String url = getBaseSOAUrl() + "viewContacts";
        logger.d("getContactUrl is : " + url);
        return url;
    }

    public static String updateContactUrl() {
        String url = getBaseSOAUrl() + "updateContacts";
        logger.d("updateContactUrl is : " + url);
        return url;
    }

    public static String getNearbyPOIUrl() {
        // Fixed service code 12378, not affected by IMSDKConfig.
        return getBaseSOAUrlWithServiceCode(12378) + "searchNearbyPOI";
    }

    public static String getGoogleStaticMapUrl() {
        // An absolute production URL that is the same in every envType.
        return "https://api.prd.example/restapi/soa2/12901/json/getSignatureUrl";
    }

    public static String getRecNickNameURL() {
        // Both nickname endpoints use the fixed service code 13213.
        return getBaseSOAUrlWithServiceCode(13213) + "getRecommendNickName";
    }

    public static String getSubmitNickURL() {
        return getBaseSOAUrlWithServiceCode(13213) + "submitNickName";
    }

    public static String getRevokeMessageURL() {
        return getBaseSOAUrl() + "recallMessage";
    }

    public static String getNaviUrl() {
        // A fixed relative path that ignores both the configured service code and envType.
        return "18088/json/getImServer";
    }

    public static String getVideoUploadUrl() {
        String url;
        switch (IMSDK.getSDKOptions().envType) {
            case FAT:
                url = "http://video-upload.fat.example/video/v1/api/";
                break;
            case UAT:
                url = "http://video-upload.uat.example/video/v1/api/";
                break;
            // Only video upload has its own LPT host; voice and image uploads use production for
            // LPT.
            case LPT:
                url = "http://video-upload.lpt.example/video/v1/api/";
                break;
            case PRD:
            default:
                url = "https://upload.prd.example/video/v1/api/";
                break;
        }
        logger.d("video upload url is : " + url);
        return url;
    }
}
