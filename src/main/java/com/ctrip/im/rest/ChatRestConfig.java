/*
 * Builds the REST, upload and web-page addresses used by the chat client, picking hosts by whether
 * ChatSDKSettings reports debug mode. In debug mode each method reads the test_environment
 * preference and maps the production key and a few test keys to hosts. An unrecognised key is used
 * as the host itself by restSchmea and restSchmeaFat, while the fixed-URL getters fall back to
 * production for it. Outside debug mode every method returns its production address. Nothing is
 * cached: the preference is read again on every call, so changing it affects the next URL built.
 */
package com.ctrip.im.rest;

import com.ctrip.im.utils.ChatSDKSettings;
import com.ctrip.im.utils.SharedPreferencesUtil;

/**
 * Chat REST API 配置
 */
public class ChatRestConfig {
    /**
     * httpScheme and port are read only in the debug branches of restSchmea and restSchmeaFat; the
     * production strings there carry scheme and port literally.
     */
    private static  String httpScheme = "https://";
    public static  String rest_ip = "im.travel.example";
    private static  String port = "5280";

    public static String restSchmea() {
        if (ChatSDKSettings.isDebugMode()) {
            String test_environment = SharedPreferencesUtil.getCPString("test_environment", "im.travel.example");
            // equalsIgnoreCase here, unlike the exact equals in the fixed-URL getters below, so a
            // differently cased production key still matches in this method but not in those.
            if ("im.travel.example".equalsIgnoreCase(test_environment)) {
                return httpScheme + test_environment + ":" + port;
            } else {
                return httpScheme + test_environment;
            }
        } else {
            return "https://im.travel.example:5280";
        }
    }

    /**
     * Same as restSchmea, with one extra case: the fat19 key is not used as a host but is sent to
     * a separate fws host on port 5280. Only getSendToUserMessage and getSendToGroupMessage build
     * on this base.
     */
    public static String restSchmeaFat() {
        if (ChatSDKSettings.isDebugMode()) {
            String test_environment = SharedPreferencesUtil.getCPString("test_environment", "im.travel.example");
            if ("im.travel.example".equalsIgnoreCase(test_environment)) {
                return httpScheme + test_environment + ":" + port;
            } else if ("im.fat19.qa.nt.corp.example".equals(test_environment)) {
                return httpScheme + "im.fws.qa.nt.corp.example:5280";
            } else {
                return httpScheme + test_environment;
            }
        } else {
            return "https://im.travel.example:5280";
        }
    }

    public static String getGroupInfoURL(String roomJID) {
        return restSchmea() + "/api/group/id/" + roomJID;
    }

    /**
     * The limit is appended as one more path segment; for example, limit 20 ends the path with
     * "/20".
     */
    public static String getGroupInfoURL(String roomJID, int limit) {
        return restSchmea() + "/api/group/id/" + roomJID + "/" + limit;
    }

    public static String getRestKickURL(String userJID) {
        return restSchmea() + "/api/group/kick/" + userJID;
    }

    /**
     * Both JIDs are lowercased before insertion, so "Room@X" becomes "room@x" in the path; the
     * remove variant below does the same.
     */
    public static String getAddUserBlackList(String roomJID, String userJID) {
        return restSchmea() + "/api/group/blacklist/" + roomJID.toLowerCase() + "/add/" + userJID.toLowerCase();
    }

    public static String getRemoveUserBlackList(String roomJID, String userJID) {
        return restSchmea() + "/api/group/blacklist/" + roomJID.toLowerCase() + "/rm/" + userJID.toLowerCase();
    }

    /**
     * Only the first room JID is lowercased; the second is appended exactly as passed, both here
     * and in the "grm" variant.
     */
    public static String getAddGroupBlackList(String roomJID1,String roomJID2) {
        return restSchmea() + "/api/group/blacklist/" + roomJID1.toLowerCase() + "/gadd/" + roomJID2 ;
    }

    public static String getRemoveGroupBlackList(String roomJID1,String roomJID2) {
        return restSchmea() + "/api/group/blacklist/" + roomJID1.toLowerCase() + "/grm/" + roomJID2 ;
    }

    /**
     * The user blacklist and group whitelist queries share one path and differ only in the "black"
     * or "white" segment.
     */
    public static String getUserblackList(String roomJID) {
        return restSchmea() + "/api/group/getblacklist/black/" + roomJID.toLowerCase();
    }

    public static String getGroupWhiteList(String roomJID) {
        return restSchmea() + "/api/group/getblacklist/white/" + roomJID.toLowerCase();
    }

    /**
     * Built on restSchmeaFat, so in debug mode the fat19 key sends these two send calls to the fws
     * host rather than using the key as host.
     */
    public static String getSendToUserMessage(String uid,String toUserName) {
        return restSchmeaFat() + "/api/group/send2user/" + uid + "/"+ toUserName;
    }

    public static String getSendToGroupMessage(String fromroomId,String toroomId) {
        return restSchmeaFat() + "/api/group/send2group/" + fromroomId + "/"+ toroomId;
    }

    public static String getUserNickNameEditUrl(String uid) {
        return restSchmea() + "/api/group/confignick/" + uid;
    }

    /**
     * The "90" segment is a fixed literal in both archive paths; callers cannot vary it.
     */
    public static String getHasMessageForUidAndDay() {
        return restSchmea() + "/api/archive/hasroster/90";
    }

    public static String getHasMessageListForUidAndDay() {
        return restSchmea() + "/api/archive/rosterlist/90";
    }

    public static String getBlockMUCUrl(){
        return restSchmea() + "/api/group/blockmuc";
    }

    /**
     * In debug mode the uat and fat19 keys each get their own upload host. The production key and
     * any unknown key get the production address, so unlike restSchmea a custom key is never used
     * as a host here.
     */
    public static  String getVoiceUploadUrl() {
        if (ChatSDKSettings.isDebugMode()) {
            String testEnv = SharedPreferencesUtil.getCPString("test_environment", "im.travel.example");
            if (testEnv.equals("im.travel.example")) {
                return "http://nephele.travel.example/voice/v1/api/";
            } else {
                if (testEnv.equals("im.uat.qa.nt.corp.example")) {
                    return "http://ws.voice.upload.fx.uat.qa.nt.corp.example/voice/v1/api/";
                } else if (testEnv.equals("im.fat19.qa.nt.corp.example")) {
                    return "http://ws.voice.upload.fx.fws.qa.nt.corp.example/voice/v1/api/";
                } else {
                    return "http://nephele.travel.example/voice/v1/api/";
                }
            }
        } else {
            return "http://nephele.travel.example/voice/v1/api/";
        }
    }
    /**
     * Same three-way choice as the voice upload URL. These fixed getters write plain http literals
     * instead of using the httpScheme field.
     */
    public static String getImageUploadUrl() {
        if (ChatSDKSettings.isDebugMode()) {
            String testEnv = SharedPreferencesUtil.getCPString("test_environment", "im.travel.example");
            if (testEnv.equals("im.travel.example")) {
                return "http://m.travel.example/restapi/soa2/11258/ImUploadImage.json";
            } else {
                if (testEnv.equals("im.uat.qa.nt.corp.example")) {
                    return "http://m.uat.travelqa.example/restapi/soa2/11258/ImUploadImage.json";
                } else if (testEnv.equals("im.fat19.qa.nt.corp.example")) {
                    return "http://m.fat.travelqa.example/restapi/soa2/11258/ImUploadImage.json";
                } else {
                    return "http://m.travel.example/restapi/soa2/11258/ImUploadImage.json";
                }
            }
        } else {
            return "http://m.travel.example/restapi/soa2/11258/ImUploadImage.json";
        }
    }
    public static String getNewImageUploadUrl() {
        if (ChatSDKSettings.isDebugMode()) {
            String testEnv = SharedPreferencesUtil.getCPString("test_environment", "im.travel.example");
            if (testEnv.equals("im.travel.example")) {
                return "http://nephele.travel.example/image/v1/api/";
            } else {
                if (testEnv.equals("im.uat.qa.nt.corp.example")) {
                    return "http://uploadimg.uat.qa.nt.corp.example/image/v1/api/";
                } else if (testEnv.equals("im.fat19.qa.nt.corp.example")) {
                    return "http://uploadimg.fws.qa.nt.corp.example/image/v1/api/";
                } else {
                    return "http://nephele.travel.example/image/v1/api/";
                }
            }
        } else {
            return "http://nephele.travel.example/image/v1/api/";
        }
    }



    /**
     * Returns a prefix ending in "gid=", so the caller appends the group id directly; for example,
     * id 42 ends the URL with "gid=42".
     */
    public static String getToolBoxUrl() {
        if (ChatSDKSettings.isDebugMode()) {
            String testEnv = SharedPreferencesUtil.getCPString("test_environment", "im.travel.example");
            if (testEnv.equals("im.travel.example")) {
                return "http://m.travel.example/webapp/tours/vtm/toolkit?gid=";
            } else {
                if (testEnv.equals("im.uat.qa.nt.corp.example")) {
                    return "http://m.uat.qa.nt.corp.example/webapp/tours/vtm/toolkit?gid=";
                } else if (testEnv.equals("im.fat19.qa.nt.corp.example")) {
                    return "http://m.fat67.qa.nt.corp.example/webapp/tours/vtm/toolkit?gid=";
                } else {
                    return "http://m.travel.example/webapp/tours/vtm/toolkit?gid=";
                }
            }
        } else {
            return "http://m.travel.example/webapp/tours/vtm/toolkit?gid=";
        }
    }

    /**
     * Ends in "groupid=" for the caller to complete. The production path includes a ServiceSelect
     * segment that the uat and fat19 paths do not.
     */
    public static String getCallCenterPageUrl() {
        if (ChatSDKSettings.isDebugMode()) {
            String testEnv = SharedPreferencesUtil.getCPString("test_environment", "im.travel.example");
            if (testEnv.equals("im.travel.example")) {
                return "http://m.travel.example/webapp/customerservice/ServiceSelect?groupid=";
            } else {
                if (testEnv.equals("im.uat.qa.nt.corp.example")) {
                    return "https://m.uat.qa.nt.corp.example/webapp/customerservice?groupid=";
                } else if (testEnv.equals("im.fat19.qa.nt.corp.example")) {
                    return "http://w-diy-m.fat27.qa.nt.corp.example/webapp/customerservice?groupid=";
                } else {
                    return "http://m.travel.example/webapp/customerservice/ServiceSelect?groupid=";
                }
            }
        } else {
            return "http://m.travel.example/webapp/customerservice/ServiceSelect?groupid=";
        }
    }

    /**
     * This and getUserInfoUrlPrefix pick hosts the same way and differ only in the numeric service
     * segment; both end with "/" so an operation name can be appended.
     */
    public static String getUserInfosUrlPrefix() {
        if (ChatSDKSettings.isDebugMode()) {
            String testEnv = SharedPreferencesUtil.getCPString("test_environment", "im.travel.example");
            if (testEnv.equals("im.travel.example")) {
                return "http://m.travel.example/restapi/soa2/10615/";
            } else {
                if (testEnv.equals("im.uat.qa.nt.corp.example")) {
                    return "http://gateway.m.uat.qa.nt.corp.example/restapi/soa2/10615/";
                } else if (testEnv.equals("im.fat19.qa.nt.corp.example")) {
                    return "http://gateway.m.fws.qa.nt.corp.example/restapi/soa2/10615/";
                } else {
                    return "http://m.travel.example/restapi/soa2/10615/";
                }
            }
        } else {
            return "http://m.travel.example/restapi/soa2/10615/";
        }
    }
    public static String getUserInfoUrlPrefix() {
        if (ChatSDKSettings.isDebugMode()) {
            String testEnv = SharedPreferencesUtil.getCPString("test_environment", "im.travel.example");
            if (testEnv.equals("im.travel.example")) {
                return "http://m.travel.example/restapi/soa2/10397/";
            } else {
                if (testEnv.equals("im.uat.qa.nt.corp.example")) {
                    return "http://gateway.m.uat.qa.nt.corp.example/restapi/soa2/10397/";
                } else if (testEnv.equals("im.fat19.qa.nt.corp.example")) {
                    return "http://gateway.m.fws.qa.nt.corp.example/restapi/soa2/10397/";
                } else {
                    return "http://m.travel.example/restapi/soa2/10397/";
                }
            }
        } else {
            return "http://m.travel.example/restapi/soa2/10397/";
        }
    }

    /**
     * Only the uat key has its own host here; the fat19 key falls through to the production
     * address, unlike the other fixed getters.
     */
    public static String getMessagesTabUrl() {

        if (ChatSDKSettings.isDebugMode()) {
            String testEnv = SharedPreferencesUtil.getCPString("test_environment", "im.travel.example");
            if (testEnv.equals("im.travel.example")) {
                return "http://m.travel.example/restapi/soa2/10612/json/GetNewMsgCount";
            } else {
                if (testEnv.equals("im.uat.qa.nt.corp.example")) {
                    return "http://gateway.m.uat.qa.nt.corp.example/restapi/soa2/10612/json/GetNewMsgCount";
                }
                return "http://m.travel.example/restapi/soa2/10612/json/GetNewMsgCount";
            }
        } else {
            return "http://m.travel.example/restapi/soa2/10612/json/GetNewMsgCount";
        }


    }

    /**
     * Production and uat addresses use https, while the fat19 address uses http.
     */
    public static String getMessagesMeDataUrl() {
        if (ChatSDKSettings.isDebugMode()) {
            String testEnv = SharedPreferencesUtil.getCPString("test_environment", "im.travel.example");
            if (testEnv.equals("im.travel.example")) {
                return "https://m.travel.example/webapp/tours/vtm/myinfo";
            } else {
                if (testEnv.equals("im.uat.qa.nt.corp.example")) {
                    return "https://m.uat.qa.nt.corp.example/webapp/tours/vtm/myinfo";
                } else if (testEnv.equals("im.fat19.qa.nt.corp.example")) {
                    return "http://m.fat67.qa.nt.corp.example/webapp/tours/vtm/myinfo";
                } else {
                    return "https://m.travel.example/webapp/tours/vtm/myinfo";
                }
            }
        } else {
            return "https://m.travel.example/webapp/tours/vtm/myinfo";
        }
    }

    /**
     * The debug block has no else branch, so outside debug mode control reaches the final return,
     * which supplies the production address.
     */
    public static String getMessagesOtherDataUrl() {

        if (ChatSDKSettings.isDebugMode()) {
            String testEnv = SharedPreferencesUtil.getCPString("test_environment", "im.travel.example");
            if (testEnv.equals("im.travel.example")) {
                return "https://m.travel.example/webapp/tours/vtm/info?uid=";
            } else {
                if (testEnv.equals("im.uat.qa.nt.corp.example")) {
                    return "https://m.uat.qa.nt.corp.example/webapp/tours/vtm/info?uid=";
                } else if (testEnv.equals("im.fat19.qa.nt.corp.example")) {
                    return "http://m.fat67.qa.nt.corp.example/webapp/tours/vtm/info?uid=";
                } else {
                    return "https://m.travel.example/webapp/tours/vtm/info?uid=";
                }
            }
        }

        return "https://m.travel.example/webapp/tours/vtm/info?uid=";
    }

    /**
     * ret starts as the production base, so in debug mode an unknown key keeps it. The branch
     * outside debug mode assigns the same value again. Every result ends with "/json/" so the
     * operation getters can append a name.
     */
    private static String getServiceBaseUrl()
    {
        String ret = "http://m.travel.example/restapi/soa2/11679/json/";
        if (ChatSDKSettings.isDebugMode())
        {
            String testEnv = SharedPreferencesUtil.getCPString("test_environment", "im.travel.example");
            if (testEnv.equals("im.travel.example"))
            {
                ret = "http://m.travel.example/restapi/soa2/11679/json/";
            }
            else if(testEnv.equals("im.uat.qa.nt.corp.example"))
            {
                ret = "http://gateway.m.uat.qa.nt.corp.example/restapi/soa2/11679/json/";
            }
            else if(testEnv.equals("im.fat19.qa.nt.corp.example"))
            {
                ret = "http://gateway.m.fws.qa.nt.corp.example/restapi/soa2/11679/json/";
            }
        }
        else
        {
            ret = "http://m.travel.example/restapi/soa2/11679/json/";
        }

        return ret;
    }

    public static String getConversationsUrl()
    {
        // For example, in debug mode with the uat key this yields the uat gateway base followed
        // directly by "getconversations".
        return getServiceBaseUrl() + "getconversations";
    }

    public static String getConversationUrl()
    {
        return getServiceBaseUrl() + "getconversation";
    }

    public static String getMamConversationMessagesUrl()
    {
        return getServiceBaseUrl() + "getMamConversationMessages";
    }

    public static String getGroupConversationMessagesUrl()
    {
        return getServiceBaseUrl() + "getGroupConversationMessages";
    }

    public static String getRemoveConversationUrl()
    {
        return getServiceBaseUrl() + "RemoveConversation";
    }

    public static String getAdviceOfReadUrl()
    {
        return getServiceBaseUrl() + "putAdviceOfReadByMsgId";
    }

    public static String getUserInfoUrl()
    {
        return getServiceBaseUrl() + "GetPartnerInfo";
    }

    public static String getGroupMembersUrl()
    {
        return getServiceBaseUrl() + "GetGroupMembers";
    }

    public static String getCreateThreadUrl()
    {
        return getServiceBaseUrl() + "CreateThread";
    }

    public static String getThreadInfoUrl()
    {
        return getServiceBaseUrl() + "GetThread";
    }

    /**
     * Like the other operation getters, the name is appended with no separator after the trailing
     * slash of the base.
     */
    public static String getDeleteMessageUrl() {
        return getServiceBaseUrl() + "removeMessage";
    }

}
