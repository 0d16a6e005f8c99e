/*
 * Starts VoIP calls from chat through the bridge's VoIP helper and reports their outcome back to
 * chat. The call methods fill in the callee's id, avatar and display name from whichever data is
 * present. They then hand the helper a callback that routes each result through callbackToChat,
 * which stamps an action code on it before passing it to the caller's callback. Agent calls build
 * a JSON advice payload and send it through the same helper. When no VoIP helper is registered, no
 * call is placed and the status checks return false.
 */
package ctrip.android.imkit.dependent;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imbridge.callback.CTIMVoIPCallback;
import ctrip.android.imbridge.helper.CTIMVoIPHelper;
import ctrip.android.imbridge.model.voip.CTIMVoIPResult;
import ctrip.android.imbridge.model.voip.VoIPResultType;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.utils.StringUtil;

public class ChatVoIPManager {
    public static void callOnGroupChat(final Activity activity, IMConversation mConversation, IMGroupMember selectedMember, final CTIMVoIPCallback callback) {
        // A null member ends the call attempt without invoking the callback.
        if (null == selectedMember) {
            return;
        }
        String group = "";
        String avatar = "";
        String uid = selectedMember.getUserId();

        // The display name falls back from the member's nick to StringUtil.encryptUID of the user
        // id when the nick is empty.
        if (TextUtils.isEmpty(selectedMember.getNick())) {
            group = StringUtil.encryptUID(selectedMember.getUserId());
        } else {
            group = selectedMember.getNick();
        }

        if (null != mConversation) {
            // The avatar comes from the conversation, not the member, and stays empty without one.
            avatar = mConversation.getAvatarUrl();
        }

        CTIMVoIPHelper voipHelper = CTIMHelperHolder.getVoIPHelper();
        if (null != voipHelper) {
            // The wrapper callback is needed so that the action code is set before the caller sees
            // the result.
            voipHelper.makeCallOnGroupChat(activity, uid, avatar, group, new CTIMVoIPCallback() {
                @Override
                public void onVoIPBack(CTIMVoIPResult result) {
                    callbackToChat(result, callback);
                }
            });
        }

    }

    public static void callOnChat(final Activity activity, IMConversation conversation, IMUserInfo userInfo, String partnerId, String extra, final CTIMVoIPCallback callback) {
        String avatar = "";
        String uid = "";
        String nick = "";
        // Fields come from userInfo first, then from the conversation; otherwise only uid is set,
        // from partnerId, leaving avatar and nick empty.
        if (null != userInfo) {
            avatar = userInfo.getPortraitUrl();
            uid = userInfo.getUserID();
            nick = userInfo.getDisPlayPersonName();
        } else {
            if (null != conversation) {
                avatar = conversation.getAvatarUrl();
                uid = conversation.getPartnerId();
                nick = conversation.getDisplayTitle();
            } else {
                uid = partnerId;
            }
        }

        if (TextUtils.isEmpty(nick)) {
            nick = StringUtil.encryptUID(uid);
        }
        // The invite message goes to partnerId before the helper lookup, so it is sent even when
        // no VoIP helper exists.
        ChatMessageManager.instance().sendVOIPInviteMessage(partnerId);

        CTIMVoIPHelper voipHelper = CTIMHelperHolder.getVoIPHelper();
        if (null != voipHelper) {
            voipHelper.makeCallOnChat(activity, uid, avatar, nick, extra, new CTIMVoIPCallback() {
                @Override
                public void onVoIPBack(CTIMVoIPResult result) {
                    callbackToChat(result, callback);
                }
            });
        }
    }

    private static void callbackToChat(CTIMVoIPResult voipResult, CTIMVoIPCallback callback) {
        // A null result or a null callback drops the result silently, and so does a null result
        // type below.
        if (null == voipResult || null == callback) {
            return;
        }

        VoIPResultType ret = voipResult.getResultType();
        String CusSysAction = "";
        // Receiver-no-echo and receiver-logout share one action code, interrupt-by-other-app gets
        // another, and every other type is passed on with an empty action.
        if (null == ret) {
            return;
        } else if (ret == VoIPResultType.RECEIVER_NO_ECHO) {
            CusSysAction = "NBZ04";
        } else if (ret == VoIPResultType.RECEIVER_LOGOUT) {
            CusSysAction = "NBZ04";
        } else if (ret == VoIPResultType.INTERRUPT_BY_OTHER_APP) {
            CusSysAction = "NBZ03";
        }
        voipResult.setCusSysAction(CusSysAction);
        callback.onVoIPBack(voipResult);
    }

    public static boolean isGroupCalling(Context context, String groupId) {
        // Both calling checks report false when no helper is registered; otherwise the helper's
        // answer is returned.
        CTIMVoIPHelper voipHelper = CTIMHelperHolder.getVoIPHelper();
        if (null != voipHelper) {
            return voipHelper.isGroupCalling(context, groupId);
        } else {
            return false;
        }
    }

    public static boolean isP2PCalling(Context context) {
        CTIMVoIPHelper voipHelper = CTIMHelperHolder.getVoIPHelper();
        return null != voipHelper && voipHelper.isP2PCalling(context);
    }


    public static boolean isVoIPEnable(Context mContext) {
        CTIMVoIPHelper voipHelper = CTIMHelperHolder.getVoIPHelper();
        if (null != voipHelper) {
            return voipHelper.isSupportVoIP(mContext);
        } else {
            return false;
        }
    }

    public static void callAgentBuVoIP(Activity activity, String mcid, String pageId, String mToUserImageUrl, String mToUserName) {
        if (activity != null) {
            // Builds one module holding one VOIP item. The item carries mcid as destinationNumber,
            // the page id, the agent's avatar and name, and a content object with the current IM
            // account as uid. Weights are stored as strings, and a null activity skips the whole
            // call.
            JSONObject jsonAdviceContent = new JSONObject();
            jsonAdviceContent.put("widgetTitle", "语音通话");
            jsonAdviceContent.put("widgetNotice", "");
            jsonAdviceContent.put("traceContent", "callAgentBuVoIP");


            JSONArray jsonArray = new JSONArray();
            JSONObject jsonVoipTimeAdvice = new JSONObject();
            jsonVoipTimeAdvice.put("moduleTitle", "旅行客服");
            jsonVoipTimeAdvice.put("moduleMark", "");
            jsonVoipTimeAdvice.put("moduleWeight", "0");

            JSONArray consultVoipTimeAdviceItemDataListArray = new JSONArray();
            JSONObject consultVoipTimeAdviceItemDataListJson = new JSONObject();
            consultVoipTimeAdviceItemDataListJson.put("itemType", "VOIP");
            consultVoipTimeAdviceItemDataListJson.put("itemTitle", "免费网络电话");
            consultVoipTimeAdviceItemDataListJson.put("itemMark", "推荐");
            consultVoipTimeAdviceItemDataListJson.put("itemDescription", "建议Wi-Fi条件下使用");
            consultVoipTimeAdviceItemDataListJson.put("itemLightDescriptionList", new JSONArray());
            consultVoipTimeAdviceItemDataListJson.put("itemWeight", "2");
            consultVoipTimeAdviceItemDataListJson.put("destinationType", "toCtripAgent");

            consultVoipTimeAdviceItemDataListJson.put("destinationNumber", mcid);
            consultVoipTimeAdviceItemDataListJson.put("pageId", pageId);
            consultVoipTimeAdviceItemDataListJson.put("toUserAvatar", mToUserImageUrl);
            consultVoipTimeAdviceItemDataListJson.put("toUserName", mToUserName);


            JSONObject jsonVoipContent = new JSONObject();
            jsonVoipContent.put("uid", IMSDK.getService(IMLoginService.class).currentAccount());
            consultVoipTimeAdviceItemDataListJson.put("content", jsonVoipContent);

            consultVoipTimeAdviceItemDataListArray.add(consultVoipTimeAdviceItemDataListJson);
            jsonVoipTimeAdvice.put("consultItemDataList", consultVoipTimeAdviceItemDataListArray);
            jsonArray.add(jsonVoipTimeAdvice);
            jsonAdviceContent.put("consultModuleDataList", jsonArray);

            // The serialized payload, a JSON object whose consultModuleDataList contains the
            // module, is what callAgentByVoIP passes to the helper's makePhoneCall.
            String adviceContent = jsonAdviceContent.toJSONString();
            callAgentByVoIP(activity, adviceContent);
        }
    }

    public static void callAgentByVoIP(final Activity activity, String adviceContent) {
        CTIMVoIPHelper voipHelper = CTIMHelperHolder.getVoIPHelper();
        if (null != voipHelper) {
            // Without a registered helper the payload is dropped and nothing signals the caller.
            voipHelper.makePhoneCall(activity, adviceContent);
        }
    }
}
