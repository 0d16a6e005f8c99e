/*
 * Builds the endpoint URLs the chat library calls, picking hosts from ChatSDKSettings. Outside
 * debug mode most getters return fixed production URLs; in debug mode the test-environment string
 * selects a host for each known environment and falls back to the production host for any other
 * value. Most service endpoints go through getBaseSOAUrlWithServiceCode, which formats a
 * service-code path, and then append an operation name; the rest hardcode complete URLs branch by
 * branch. The only shared mutable state is the two public data-URL fields, which their getters
 * overwrite in debug mode, so later readers of those fields see whatever environment was last
 * applied.
 */
package ctrip.android.imlib.network.request;

import ctrip.android.imlib.utils.ChatSDKSettings;

/**
 * RESTful APIs config
 */
public class ChatRestConfig {

    private final static String DAYS = "90";
    // 测试环境
    private static String rest_protocol = "https://";
    public static String rest_ip = "im.travel.example";
    private static String rest_port = "5280";


    /**
     * Public and mutable: starts as the production value, and getUserDataUrl overwrites it in
     * debug mode, so code reading the field directly depends on whether that getter has already
     * run.
     */
    public static String MESSAGES_ME_DATA_URL = "https://m.travel.example/webapp/tours/vtm/myinfo";

    /**
     * Holds a prefix that ends in "uid=", so callers append the user id directly;
     * getUserDataOtherUrl rewrites it in debug mode.
     */
    public static String MESSAGES_OTHER_DATA_URL = "https://m.travel.example/webapp/tours/vtm/info?uid=";


    public static String restSchmea() {
        String restSchmea = "https://im.travel.example:5280";
        if (ChatSDKSettings.isDebugMode()) {
            String testEnvironment = ChatSDKSettings.getTestEnvironment();
            if ("im.travel.example".equalsIgnoreCase(testEnvironment)) {
                if (ChatSDKSettings.isBaoLei) {
                    restSchmea = rest_protocol + "bastion.im.corp.example";
                } else {
                    restSchmea = rest_protocol + testEnvironment + ":" + rest_port;
                }
            } else {
                restSchmea = rest_protocol + testEnvironment;
            }
        } else {
            restSchmea = "https://im.travel.example:5280";
        }
        return restSchmea;
    }

    public static String getGroupSettingInfoURL() {
        return getBaseSOAUrl() + "getPartnerDetail";
    }

    public static String getRestKickURL(String groupId) {
        return restSchmea() + "/api/group/kick/" + groupId;
    }

    public static String getSendHttpMessageUrl() {
        return getBaseSOAUrl() + "SendMessage";
    }

    public static String getSetMyNickNameInGroupUrl() {
        return getBaseSOAUrl() + "updateGroupConfig";
    }

    public static String getMuteConversationStatusUrl() {
        return getBaseSOAUrl() + "updateMsgBlockConfig";
    }

    /**
     * Debug mode calls equals on the environment string, so a null environment throws
     * NullPointerException here. An unrecognised environment gets the production voice host.
     */
    public static String getVoiceUploadUrl() {
        if (ChatSDKSettings.isDebugMode()) {
            String testEnvironment = ChatSDKSettings.getTestEnvironment();
            if (testEnvironment.equals("im.travel.example")) {
                return "http://nephele.travel.example/voice/v1/api/";
            } else if (testEnvironment.equals("im.uat.corp.example")) {
                return "http://voice.uat.corp.example/voice/v1/api/";
            } else if (testEnvironment.equals("im.fws.corp.example")) {
                return "http://voice.fws.corp.example/voice/v1/api/";
            }
            return "http://nephele.travel.example/voice/v1/api/";
        } else {
            return "http://nephele.travel.example/voice/v1/api/";
        }
    }


    /**
     * Same selection as getVoiceUploadUrl but for the image upload path; the uat and fws
     * environments use the uploadimg hosts, not voice hosts.
     */
    public static String getNewImageUploadUrl() {
        if (ChatSDKSettings.isDebugMode()) {
            String testEnvironment = ChatSDKSettings.getTestEnvironment();
            if (testEnvironment.equals("im.travel.example")) {
                return "http://nephele.travel.example/image/v1/api/";
            } else if (testEnvironment.equals("im.uat.corp.example")) {
                return "http://uploadimg.uat.corp.example/image/v1/api/";
            } else if (testEnvironment.equals("im.fws.corp.example")) {
                return "http://uploadimg.fws.corp.example/image/v1/api/";
            }
            return "http://nephele.travel.example/image/v1/api/";
        } else {
            return "http://nephele.travel.example/image/v1/api/";
        }

    }


    /**
     * Service code 11679 is shared by every conversation, message, group and user getter that
     * calls this, so changing it moves all of them at once.
     */
    private static String getBaseSOAUrl() {
        return getBaseSOAUrlWithServiceCode(11679);
    }

    private static String getBaseSOAUrlWithServiceCode(int serviceCode) {
        String url = String.format("http://m.travel.example/restapi/soa2/%d/json/", serviceCode);
        if (ChatSDKSettings.isDebugMode()) {
            String testEnvironment = ChatSDKSettings.getTestEnvironment();
            if (testEnvironment.equals("im.travel.example")) {
                url = String.format("http://m.travel.example/restapi/soa2/%d/json/", serviceCode);
            } else if (testEnvironment.equals("im.uat.corp.example")) {
                url = String.format("http://gateway.uat.corp.example/restapi/soa2/%d/json/", serviceCode);
            } else if (testEnvironment.equals("im.fws.corp.example")) {
                url = String.format("http://gateway.fws.corp.example/restapi/soa2/%d/json/", serviceCode);
            }
        } else {
            url = String.format("http://m.travel.example/restapi/soa2/%d/json/", serviceCode);
        }
        return url;
    }

    public static String getConversationUrl() {
        return getBaseSOAUrl() + "getconversation";
    }


    public static String getMamConversationMessagesUrl() {
        return getBaseSOAUrl() + "getMamConversationMessages";
    }

    public static String getGroupConversationMessagesUrl() {
        return getBaseSOAUrl() + "getGroupConversationMessages";
    }

    public static String getConversationLatestMessagesUrlINBulk() {
        return getBaseSOAUrl() + "getLatestMessageInBulk";
    }

    public static String getGroupMessagesByGidSentUid() {
        return getBaseSOAUrl() + "getGroupMessagesByGidSentUid";
    }

    public static String getRemoveConversationUrl() {
        return getBaseSOAUrl() + "RemoveConversation";
    }

    public static String getAdviceOfReadUrl() {
        return getBaseSOAUrl() + "putAdviceOfReadByMsgId";
    }

    public static String getUserInfoUrl() {
        return getBaseSOAUrl() + "GetPartnerInfo";
    }

    public static String getGroupMembersUrl() {
        return getBaseSOAUrl() + "GetGroupMembersEn";
    }

    public static String getCreateThreadUrl() {
        return getBaseSOAUrl() + "CreateThread";
    }

    public static String getThreadInfoUrl() {
        return getBaseSOAUrl() + "GetThread";
    }

    public static String getDeleteMessageUrl() {
        return getBaseSOAUrl() + "removeMessage";
    }

    public static String getConversationsBriefUrl() {
        return getBaseSOAUrl() + "GetConversationsBrief";
    }

    public static String getLatestConversationsUrl() {
        return getBaseSOAUrl() + "getLatestConversation";
    }


    /**
     * Service code 10612 is written into each branch rather than passed to
     * getBaseSOAUrlWithServiceCode, so a change to the operation or code must be repeated in all
     * five return statements.
     */
    public static String getMessageCenterList() {
        if (ChatSDKSettings.isDebugMode()) {
            String testEnvironment = ChatSDKSettings.getTestEnvironment();
            if (testEnvironment.equals("im.travel.example")) {
                return "http://m.travel.example/restapi/soa2/10612/json/GetMainMsgList";
            } else if (testEnvironment.equals("im.uat.corp.example")) {
                return "http://gateway.uat.corp.example/restapi/soa2/10612/json/GetMainMsgList";
            } else if (testEnvironment.equals("im.fws.corp.example")) {
                return "http://gateway.fws.corp.example/restapi/soa2/10612/json/GetMainMsgList";
            }
            return "http://m.travel.example/restapi/soa2/10612/json/GetMainMsgList";
        } else {
            return "http://m.travel.example/restapi/soa2/10612/json/GetMainMsgList";
        }
    }

    /**
     * Same operation and hosts as getMessageCenterList, except the fws branch, whose path carries
     * service code 11679 instead of 10612.
     */
    public static String getChatListUrl() {
        if (ChatSDKSettings.isDebugMode()) {
            String testEnvironment = ChatSDKSettings.getTestEnvironment();
            if (testEnvironment.equals("im.travel.example")) {
                return "http://m.travel.example/restapi/soa2/10612/json/GetMainMsgList";
            } else if (testEnvironment.equals("im.uat.corp.example")) {
                return "http://gateway.uat.corp.example/restapi/soa2/10612/json/GetMainMsgList";
            } else if (testEnvironment.equals("im.fws.corp.example")) {
                return "http://gateway.fws.corp.example/restapi/soa2/11679/json/GetMainMsgList";
            }
            return "http://m.travel.example/restapi/soa2/10612/json/GetMainMsgList";
        } else {
            return "http://m.travel.example/restapi/soa2/10612/json/GetMainMsgList";
        }
    }

    /**
     * Despite the name, this only returns a URL and changes no state; the fws branch again uses
     * service code 11679.
     */
    public static String setMessageCenterAccessState() {
        if (ChatSDKSettings.isDebugMode()) {
            String testEnvironment = ChatSDKSettings.getTestEnvironment();
            if (testEnvironment.equals("im.travel.example")) {
                return "http://m.travel.example/restapi/soa2/10612/json/SetUserAccessState";
            } else if (testEnvironment.equals("im.uat.corp.example")) {
                return "http://gateway.uat.corp.example/restapi/soa2/10612/json/SetUserAccessState";
            } else if (testEnvironment.equals("im.fws.corp.example")) {
                return "http://gateway.fws.corp.example/restapi/soa2/11679/json/SetUserAccessState";
            }
            return "http://m.travel.example/restapi/soa2/10612/json/SetUserAccessState";
        } else {
            return "http://m.travel.example/restapi/soa2/10612/json/SetUserAccessState";
        }
    }

    /**
     * 获取用户数据的链接
     */
    public static String getUserDataUrl() {
        // Has a side effect: the matched environment's URL is stored in MESSAGES_ME_DATA_URL
        // before being returned. With an unrecognised debug environment, the previously stored
        // value is returned unchanged, which need not be the production one.
        if (ChatSDKSettings.isDebugMode()) {
            String testEnvironment = ChatSDKSettings.getTestEnvironment();
            if (testEnvironment.equals("im.travel.example")) {
                MESSAGES_ME_DATA_URL = "https://m.travel.example/webapp/tours/vtm/myinfo";
            } else if (testEnvironment.equals("im.uat.corp.example")) {
                MESSAGES_ME_DATA_URL = "https://m.uat.corp.example/webapp/tours/vtm/myinfo";
            } else if (testEnvironment.equals("im.fws.corp.example")) {
                MESSAGES_ME_DATA_URL = "http://m.fat67.corp.example/webapp/tours/vtm/myinfo";
            }
        }
        return MESSAGES_ME_DATA_URL;
    }

    /**
     * 获取其他用户数据的链接
     */
    public static String getUserDataOtherUrl() {
        // Mirrors getUserDataUrl for MESSAGES_OTHER_DATA_URL. The returned prefix ends in "uid=",
        // so the caller appends the other user's id.
        if (ChatSDKSettings.isDebugMode()) {
            String testEnvironment = ChatSDKSettings.getTestEnvironment();
            if (testEnvironment.equals("im.travel.example")) {
                MESSAGES_OTHER_DATA_URL = "https://m.travel.example/webapp/tours/vtm/info?uid=";
            } else if (testEnvironment.equals("im.uat.corp.example")) {
                MESSAGES_OTHER_DATA_URL = "https://m.uat.corp.example/webapp/tours/vtm/info?uid=";
            } else if (testEnvironment.equals("im.fws.corp.example")) {
                MESSAGES_OTHER_DATA_URL = "http://m.fat67.corp.example/webapp/tours/vtm/info?uid=";
            }
        }
        return MESSAGES_OTHER_DATA_URL;
    }

    /**
     * 用户信息页跳转
     */

    public static String getJumpUserInfoPage() {
        // Yields the same prefixes as getUserDataOtherUrl per environment but writes no field, so
        // its result does not depend on earlier calls.
        if (ChatSDKSettings.isDebugMode()) {
            String testEnvironment = ChatSDKSettings.getTestEnvironment();
            if (testEnvironment.equals("im.travel.example")) {
                return "https://m.travel.example/webapp/tours/vtm/info?uid=";
            } else if (testEnvironment.equals("im.uat.corp.example")) {
                return "https://m.uat.corp.example/webapp/tours/vtm/info?uid=";
            } else if (testEnvironment.equals("im.fws.corp.example")) {
                return "http://m.fat67.corp.example/webapp/tours/vtm/info?uid=";
            }
            return "https://m.travel.example/webapp/tours/vtm/info?uid=";
        } else {
            return "https://m.travel.example/webapp/tours/vtm/info?uid=";
        }
    }

    /**
     * 发送地址url
     */
    public static String getSendLocationUrl() {
        // Has no branch for "im.travel.example"; that environment reaches the fallback, which is
        // the production location page anyway. The fws environment uses the fat340 host, not
        // fat67.
        if (ChatSDKSettings.isDebugMode()) {
            String testEnvironment = ChatSDKSettings.getTestEnvironment();
            if (testEnvironment.equals("im.uat.corp.example")) {
                return "https://m.uat.corp.example/webapp/cchat/location";
            } else if (testEnvironment.equals("im.fws.corp.example")) {
                return "http://m.fat340.corp.example/webapp/cchat/location";
            }
            return "https://m.travel.example/webapp/cchat/location";
        } else {
            return "https://m.travel.example/webapp/cchat/location";
        }

    }

    /**
     * 地址查看详情Url
     */
    public static String getShowLocationUrlPrefix() {
        // Returns a prefix for viewing a shared location; host selection matches
        // getSendLocationUrl.
        if (ChatSDKSettings.isDebugMode()) {
            String testEnvironment = ChatSDKSettings.getTestEnvironment();
            if (testEnvironment.equals("im.uat.corp.example")) {
                return "https://m.uat.corp.example/webapp/cchat/location/showlocation";
            } else if (testEnvironment.equals("im.fws.corp.example")) {
                return "http://m.fat340.corp.example/webapp/cchat/location/showlocation";
            }
            return "https://m.travel.example/webapp/cchat/location/showlocation";
        } else {
            return "https://m.travel.example/webapp/cchat/location/showlocation";
        }

    }


    /**
     * 获取所有有会话的op下的未读和标记数
     */
    public static String getAllOPStatusURL() {
        // Uses the shared 11679 base, so its host follows getBaseSOAUrlWithServiceCode's
        // environment rules.
        return getBaseSOAUrl() + "GetAllOpRedStatus";
    }

    /**
     * 获取默认文字
     */
    public static String getCarTipUrl() {
        // The path ends in "IM/ImWords" rather than "json/", which is why it is built here instead
        // of through getBaseSOAUrlWithServiceCode. An unmatched debug environment keeps the
        // production URL initialised above.
        String url = "http://m.travel.example/restapi/soa2/11036/IM/ImWords";
        if (ChatSDKSettings.isDebugMode()) {
            String testEnvironment = ChatSDKSettings.getTestEnvironment();
            if (testEnvironment.equals("im.travel.example")) {
                url = "http://m.travel.example/restapi/soa2/11036/IM/ImWords";
            } else if (testEnvironment.equals("im.uat.corp.example")) {
                url = "http://gateway.uat.corp.example/restapi/soa2/11036/IM/ImWords";
            } else if (testEnvironment.equals("im.fws.corp.example")) {
                url = "http://gateway.fws.corp.example/restapi/soa2/11036/IM/ImWords";
            }
        } else {
            url = "http://m.travel.example/restapi/soa2/11036/IM/ImWords";
        }
        return url;
    }

    /**
     * 获取位置的url
     */
    public static String getNearbyPOIUrl() {
        return getBaseSOAUrlWithServiceCode(12378) + "searchNearbyPOI";
    }

    /**
     * 获取静态地理URL
     */
    public static String getGoogleStaticMapUrl() {
        // Has no environment switch: debug and production builds both get the production host.
        return "http://m.travel.example/restapi/soa2/12901/json/getSignatureUrl";
    }

    /**
     * 获取备注url
     */
    public static String getRecNickNameURL() {
        // Service code 13213 with environment-specific gateways; getSubmitNickURL below shares the
        // same base and differs only in operation.
        return getBaseSOAUrlWithServiceCode(13213) + "getRecommendNickName";
    }

    public static String getSubmitNickURL() {
        return getBaseSOAUrlWithServiceCode(13213) + "submitNickName";
    }

}
