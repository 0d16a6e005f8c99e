/*
 * Asks a remote counsel service to open an IM or VoIP channel, records the outcome as a trace
 * event, and opens a chat page when the service returns a usable conversation. The two public
 * entry points fix the channel, type and referer, then hand off to startChannel. startChannel
 * builds the request and a params map that the success and failure paths share. Each path adds a
 * "code" entry to that map before logging it under the same event name. The single instance is
 * created lazily on the first instance() call.
 */
package ctrip.android.imkit.implus;

import android.app.Activity;
import android.text.TextUtils;

import ctrip.android.http.BaseHTTPRequest;
import ctrip.android.http.SOAHTTPHelper;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imlib.callback.CTChatResultCallBack;
import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.business.ubt.CtripActionLogUtil;

import java.util.HashMap;
import java.util.Map;

public class VoIPManager {

    public static final int VOIP_TYPE_FROM_IM = 0;
    public static final int VOIP_TYPE_FROM_BU = 1;
    public static final int IM_TYPE_FROM_BU = 2;
    //不弹窗
    public static final int VOIP_TYPE_FROM_BU_NO_DIALOG = 3;
    private static VoIPManager instance;

    /**
     * Creates the instance on the first call and returns the same object on every later call.
     */
    public static VoIPManager instance() {
        if (instance == null) {
            instance = new VoIPManager();
        }
        return instance;
    }

    /**
     * 拉起IM通道
     */
    public void startChannelFromImForBU(String buType, String bizType, String openfrom, final CTChatResultCallBack callback) {
        // No activity is passed and accountNo is empty, so a successful response is allowed to
        // open the chat page.
        startChannel(null, StartCounselAPI.ContentType.IM, buType, "", IM_TYPE_FROM_BU, bizType, openfrom, "BU_PAGE", callback);
    }

    /**
     * 拉起VOIP 通道
     */
    public void startChannelFromVOIPForIM(Activity activity, String accountNo, String buType, final CTChatResultCallBack callback) {
        // A non-empty accountNo skips the page-opening branch in handleResponse, so the callback
        // receives FAILED whatever status comes back.
        startChannel(activity, StartCounselAPI.ContentType.VOIP, buType, accountNo, VOIP_TYPE_FROM_IM, "", "", "IM_CONV", callback);
    }

    /**
     * 发起咨询请求，成功且无accountNo时打开对应会话页.
     */
    private  void startChannel(final Activity activity,
                              StartCounselAPI.ContentType service,
                              final String buType, final String accountNo,
                              int type,final String bizType,
                              String openfrom,
                              String referer,
                              final CTChatResultCallBack callback) {
        // This map is captured by the callback, so every trace for this request carries the
        // referer and buType together with the code added later.
        final Map<String,String> params = new HashMap<>();
        params.put("referer",referer);
        params.put("buType",buType);
        SOAHTTPHelper.getInstance().sendRequest(new StartCounselAPI.StartCounselRequest(service, buType, accountNo, bizType, openfrom, referer), StartCounselAPI.StartCounselResponse.class, new SOAHTTPHelper.HttpCallback<StartCounselAPI.StartCounselResponse>() {
            @Override
            public void onSuccess(Object object) {
                handleResponse((StartCounselAPI.StartCounselResponse) object);
            }

            @Override
            public void onFailed(BaseHTTPRequest request, Exception exception) {
                if (callback != null) {
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                }
                // Failures at the transport level are logged with the local code "502" instead of
                // a server status.
                params.put("code", "502");
                CtripActionLogUtil.logTrace("o_im_startCounsel",params);
            }


            public void handleResponse(StartCounselAPI.StartCounselResponse response) {
                if (response != null && response.status != null) {
                    String code = response.status.code;
                    params.put("code", code);
                    CtripActionLogUtil.logTrace("o_im_startCounsel",params);
                    // Needs status 200, 201 or 302, a conversation with a non-empty partnerJid,
                    // and an empty accountNo. For example, code "201" with chatType "groupchat"
                    // opens a group chat and reports SUCCESS.
                    if ((("200".equals(code) || "201".equals(code)) || "302".equals(code)) && response.conversation != null && !TextUtils.isEmpty(response.conversation.partnerJid) && TextUtils.isEmpty(accountNo)) {
                        if (TextUtils.equals("chat", response.conversation.chatType)) {
                            ChatActivity.startChatDetail(activity, response.conversation.partnerJid, 1110, ConversationType.chat, true);
                           if(callback!=null){
                               callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS,null,null);
                           }
                            // Returning here keeps the FAILED callback at the end from also firing
                            // after a success.
                            return;
                        } else if (TextUtils.equals("groupchat", response.conversation.chatType)) {
                            ChatActivity.startChatDetail(activity, response.conversation.partnerJid, 1110, ConversationType.group_chat, true);
                            if(callback!=null){
                                callback.onResult(CTChatResultCallBack.ErrorCode.SUCCESS,null,null);
                            }
                            return;
                        }

                    }
                } else {
                    // A missing response or status is logged with the local code "501".
                    params.put("code", "501");
                    CtripActionLogUtil.logTrace("o_im_startCounsel",params);
                }
                // Reached when a status is not accepted or the chatType is neither "chat" nor
                // "groupchat". Also reached after the "501" branch, so the callback then gets
                // FAILED.
                if (callback != null) {
                    callback.onResult(CTChatResultCallBack.ErrorCode.FAILED, null, null);
                }
            }

        });

    }


}
