/*
 * Serves user and contact data from the local store tables, refreshes them through HTTP posts, and
 * fans contact changes out to listeners. userInfo reads the user table and, when no row exists,
 * builds an unsaved record from the login info or the stored conversation. fetchUserInfos answers
 * from that record first, then requests the partner's details and answers again after the response
 * has updated the conversation and user rows. A memo update posts an event on the shared event
 * bus, which onEvent turns into listener calls. doOnStart registers with the bus and creates the
 * listener map; reset unregisters and empties it.
 */
package ctrip.android.imlib.sdk.manager;

import android.text.TextUtils;

import ctrip.android.imbridge.CTIMHelperHolder;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.communication.http.IMHttpClientManager;
import ctrip.android.imlib.sdk.config.IMUrlConfig;
import ctrip.android.imlib.sdk.db.entity.ContactInfo;
import ctrip.android.imlib.sdk.db.entity.UserInfo;
import ctrip.android.imlib.sdk.db.store.CTChatConversationDbStore;
import ctrip.android.imlib.sdk.db.store.CTChatUserInfoDbStore;
import ctrip.android.imlib.sdk.db.util.CTChatLogger;
import ctrip.android.imlib.sdk.event.IMContactInfoEvent;
import ctrip.android.imlib.sdk.listener.IMContactInfoListener;
import ctrip.android.imlib.sdk.login.IMLoginInfo;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.model.IMUserInfo;
import ctrip.android.imlib.sdk.msg.MessageBuilderException;
import ctrip.android.imlib.sdk.user.IMUserService;
import ctrip.android.imlib.sdk.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class IMUserManager extends IMManager implements IMUserService {

    private CTChatLogger logger = CTChatLogger.getLogger(IMUserManager.class);

    private static IMUserManager inst = new IMUserManager();
    /**
     * Keyed by conversation id, with "default_key" for listeners added without an id. The map is
     * static and doOnStart replaces it with a fresh one, so listeners added before start are
     * dropped.
     */
    private static Map<String, IMContactInfoListener> imContactInfoListenerMap;

    public static IMUserManager instance() {
        return inst;
    }


    @Override
    public void doOnStart() {
        // Registering lets onEvent receive IMContactInfoEvent posts, including those from
        // triggerContactInfoUpdateEvent.
        CTIMHelperHolder.getEventBusHelper().register(this);
        imContactInfoListenerMap = new HashMap<String, IMContactInfoListener>();
    }

    @Override
    public void reset() {
        CTIMHelperHolder.getEventBusHelper().unregister(this);
        if (null != imContactInfoListenerMap) imContactInfoListenerMap.clear();
    }


    /**
     * 根据用户uid获取用户信息
     *
     * @param conversationId
     * @return
     */
    @Override
    public IMUserInfo userInfo(String conversationId) {
        // Returns null for an empty id, when the SDK is not initialized, or when not logged in. A
        // record built because no row exists is returned but not saved.
        IMUserInfo userInfo = null;
        if (TextUtils.isEmpty(conversationId))
            return null;
        if (!IMSDK.isInited() || !IMLoginManager.instance().isLogined()) {
            return null;
        }
        userInfo = CTChatUserInfoDbStore.instance().userForID(conversationId);
        if (null == userInfo) {
            userInfo = new IMUserInfo();
            userInfo.setUserID(conversationId);
            // currentAccount is lowercase and the comparison ignores case, so an id of "ABC"
            // matches a logged-in "abc" and takes nick and avatar from the login info.
            String currentUserId = IMLoginManager.instance().currentAccount();
            IMLoginInfo loginInfo = IMLoginManager.instance().currentLoginInfo();
            //如果是自己
            if (StringUtil.equalsIgnoreCase(conversationId, currentUserId)) {
                userInfo.setNick(loginInfo.getNickName());
                userInfo.setPortraitUrl(loginInfo.getAvatar());
            } else {
                //如果是对方，用最新的会话去更新
                IMConversation convSession = CTChatConversationDbStore.instance().conversationInfo(conversationId, false);
                if (null != convSession) {
                    userInfo.setNick(convSession.getDisplayTitle());
                    userInfo.setPortraitUrl(convSession.getAvatarUrl());
                }
            }
        }
        return userInfo;
    }


    /*
       根据用户uid获取用户信息
       先取本地缓存，
       之后调用网络请求，
    */
    @Override
    public void fetchUserInfos(final String userId, final IMResultCallBack<IMUserInfo> callBack) {
        // The callback can fire twice: first at once with local data, which is SUCCESS with a null
        // user when userInfo returns null, then again after the partner request completes.
        if (TextUtils.isEmpty(userId)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, null);
            }
            return;
        }

        IMUserInfo userInfo = userInfo(userId);

        if (callBack != null) {
            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, userInfo, null);
        }


        IMResultCallBack<Object> requestPartnerInfoCallback = new IMResultCallBack<Object>() {
            @Override
            public void onResult(ErrorCode errCode, Object responseObj, Exception exception) {
                // The request's error code is ignored; local data is read again, so this reports
                // FAILED only when userInfo returns null, and otherwise SUCCESS even if the
                // request failed.
                IMUserInfo userInfo = userInfo(userId);
                if (userInfo != null) {
                    if (callBack != null) {
                        callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, userInfo, null);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
                    }
                }
            }
        };

        // "chat" is sent as the request's "type".
        requestPartnerInfo("chat", userId, requestPartnerInfoCallback);

    }

    /**
     * Returns without calling the callback when the type is null or the jid empty; otherwise the
     * callback fires once from the HTTP response.
     */
    private static void requestPartnerInfo(String channelType, final String partnerJid, final IMResultCallBack<Object> callBack) {
        if (channelType == null || TextUtils.isEmpty(partnerJid)) {
            return;
        }
        String targetUrl = IMUrlConfig.getUserInfoUrl();

        HashMap<String, Object> body = new HashMap<>();
        body.put("type", channelType);
        body.put("partnerJid", partnerJid);

        IMResultCallBack<Object> internalCallback = new IMResultCallBack<Object>() {
            @Override
            public void onResult(ErrorCode errCode, Object responseObj, Exception exception) {
                // The cast expects the response to be a JSONObject or null.
                handleResponse(errCode, (JSONObject) responseObj, exception);
            }

            private void handleResponse(ErrorCode errCode, JSONObject jResult, Exception e) {
                if (errCode == IMResultCallBack.ErrorCode.SUCCESS && jResult != null) {
                    String avatar = jResult.optString("avatar", "");
                    String name = jResult.optString("name", "");
                    // isBlock defaults to true when the response lacks it.
                    boolean isBlock = jResult.optBoolean("isBlock", true);

                    // A conversation is updated only if it is already stored. Empty avatar or name
                    // keeps the stored value, while isBlock is always written.
                    IMConversation convSession = CTChatConversationDbStore.instance().conversationInfo(partnerJid, false);
                    if (null != convSession) {
                        if (!TextUtils.isEmpty(avatar))
                            convSession.setAvatarUrl(avatar);
                        if (!TextUtils.isEmpty(name))
                            convSession.setTitle(name);
                        convSession.setIsBlock(isBlock);
                        CTChatConversationDbStore.instance().insertConversation(convSession);
                    }

                    //更新数据库中和会话相关的用户信息
                    IMUserInfo newUserInfo = CTChatUserInfoDbStore.instance().userForID(partnerJid);
                    if (null == newUserInfo) {
                        newUserInfo = new IMUserInfo();
                        newUserInfo.setUserID(partnerJid);
                    }
                    if (!TextUtils.isEmpty(name)) {
                        newUserInfo.setNick(name);
                    }
                    if (!TextUtils.isEmpty(avatar)) {
                        newUserInfo.setPortraitUrl(avatar);
                    }
                    CTChatUserInfoDbStore.instance().insertUserInfo(newUserInfo);

                    // SUCCESS carries the conversation and FAILED means none was stored, although
                    // the user row was saved either way; both pass a MessageBuilderException whose
                    // message names the outcome.
                    if (null != convSession) {
                        if (null != callBack) {
                            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, convSession, new MessageBuilderException("requestPartnerInfo-Success-"));
                        }
                    } else {
                        if (null != callBack) {
                            callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, new MessageBuilderException("requestPartnerInfo-onFailure-"));
                        }
                    }
                } else {
                    if (null != callBack) {
                        callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, e);
                    }
                }
            }
        };
        // Posted with a timeout argument of 30000; the response arrives through internalCallback.
        IMHttpClientManager.instance().asyncPostRequest(targetUrl, body, internalCallback, 30000);
    }

    @Override
    public void updateUserInfo(IMUserInfo userInfo, boolean merge, IMResultCallBack<IMUserInfo> callBack) {
        if (userInfo == null || TextUtils.isEmpty(userInfo.getUserID())) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, null);
            }
            return;
        }

        if (CTChatUserInfoDbStore.instance().insertUserInfo(userInfo)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, null, null);
            }
        } else {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, null);
            }
        }
    }

    @Override
    public void muteUser(final String userId, final boolean mute, final IMResultCallBack callBack) {
        if (TextUtils.isEmpty(userId)) {
            if (callBack != null) {
                callBack.onResult(IMResultCallBack.ErrorCode.EXCEPTION, null, null);
            }
            return;
        }
        IMConversationManager.instance().muteConversation(userId, "chat", mute, new IMResultCallBack() {
            @Override
            public void onResult(IMResultCallBack.ErrorCode errCode, Object responseObj, Exception exception) {
                if (errCode == IMResultCallBack.ErrorCode.SUCCESS) {
                    CTChatConversationDbStore.instance().updateBlockForConversationId(userId, mute);
                    if (null != callBack) {
                        callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, null, null);
                    }
                    // The conversation is read again after the caller's callback, and its block
                    // flag is set to match before the change event.
                    IMConversation conversation = CTChatConversationDbStore.instance().conversationInfo(userId, true);
                    conversation.setIsBlock(mute);
                    ArrayList<IMConversation> conversations = new ArrayList<>();
                    conversations.add(conversation);
                    IMConversationManager.instance().triggerConversationChangeEvent(conversations);
                } else {
                    if (null != callBack) {
                        callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, exception);
                    }
                }
            }
        });
    }


    @Override
    public void fetchContactsInfo(final String uid, final IMResultCallBack<UserInfo> callBack) {
        // The uid is posted as given, without an empty check. A successful reply needs a
        // "contacts" object; otherwise the callback reports FAILED.
        String targetUrl = IMUrlConfig.getContactUrl();

        HashMap<String, Object> body = new HashMap<>();
        body.put("uid", uid);


        IMResultCallBack<Object> internalCallback = new IMResultCallBack<Object>() {
            @Override
            public void onResult(ErrorCode errCode, Object responseObj, Exception exception) {
                handleResponse(errCode, (JSONObject) responseObj, exception);
            }

            private void handleResponse(ErrorCode errCode, JSONObject jResult, Exception e) {
                if (errCode == IMResultCallBack.ErrorCode.SUCCESS && jResult != null) {
                    JSONObject jContactInfo = jResult.optJSONObject("contacts");
                    if (null != jContactInfo) {
                        // An existing user row keeps its own fields and only gets the new contact
                        // info. A missing row is built from the contact's uid, nickname and
                        // avatar, so its id comes from the response rather than from the uid
                        // argument.
                        UserInfo userInfo = CTChatUserInfoDbStore.instance().userInfoForID(uid);
                        //如果当前不存在，则新建contactInfo 并保存
                        ContactInfo contactInfo = new ContactInfo();
                        // optString without a fallback gives "" for absent fields.
                        contactInfo.setContactId(jContactInfo.optString("uid"));
                        contactInfo.setNickName(jContactInfo.optString("nickName"));
                        contactInfo.setAvatar(jContactInfo.optString("avatar"));
                        contactInfo.setMemoName(jContactInfo.optString("memoName"));
                        contactInfo.setMemoNote(jContactInfo.optString("memoNote"));
                        contactInfo.setGender(jContactInfo.optString("gender"));
                        contactInfo.setOrig(jContactInfo.optString("orig"));
                        JSONObject jSocialInfo = jContactInfo.optJSONObject("socialInfo");
                        if (jSocialInfo != null) {
                            contactInfo.setLocation(jSocialInfo.optString("residenceCity", ""));
                        }
                        JSONArray jTags = jContactInfo.optJSONArray("tags");
                        if (jTags != null) {
                            // Tags are kept as the JSON array's text.
                            contactInfo.setTags(jTags.toString());
                        }
                        if (null == userInfo) {
                            userInfo = new UserInfo();
                            userInfo.setAvatar(contactInfo.getAvatar());
                            userInfo.setUserID(contactInfo.getContactId());
                            userInfo.setNickName(contactInfo.getNickName());
                        }

                        userInfo.setContactInfo(contactInfo);

                        CTChatUserInfoDbStore.instance().insertUserInfo(userInfo);
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, userInfo, null);
                        }
                    } else {
                        // The exception is whatever the HTTP layer passed and can be null.
                        if (callBack != null) {
                            callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, e);
                        }
                    }
                } else {
                    if (callBack != null) {
                        callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, e);
                    }
                }
            }
        };
        IMHttpClientManager.instance().asyncPostRequest(targetUrl, body, internalCallback, 30000);
    }

    @Override
    public void updateContactsInfo(final String uid, final String memoName, final String memoNote, final IMResultCallBack<Object> callBack) {
        String targetUrl = IMUrlConfig.updateContactUrl();

        HashMap<String, Object> body = new HashMap<>();
        body.put("uid", uid);
        body.put("memoName", memoName);
        body.put("memoNote", memoNote);


        IMResultCallBack<Object> internalCallback = new IMResultCallBack<Object>() {
            @Override
            public void onResult(ErrorCode errCode, Object responseObj, Exception exception) {
                handleResponse(errCode, (JSONObject) responseObj, exception);
            }

            private void handleResponse(ErrorCode errCode, JSONObject jResult, Exception e) {
                if (errCode == IMResultCallBack.ErrorCode.SUCCESS && jResult != null) {
                    UserInfo userInfo = CTChatUserInfoDbStore.instance().userInfoForID(uid);
                    if (null != userInfo) {
                        if (null == userInfo.getContactInfo()) {
                            userInfo.setContactInfo(new ContactInfo());
                        }
                        userInfo.getContactInfo().setMemoName(memoName);
                        userInfo.getContactInfo().setMemoNote(memoNote);
                        CTChatUserInfoDbStore.instance().insertUserInfo(userInfo);
                    }

                    IMConversation conversation = CTChatConversationDbStore.instance().conversationInfo(uid, false);
                    if (null != conversation) {
                        if (null != userInfo) {
                            // The title becomes the stored nickname, not the new memo name, or
                            // StringUtil.encryptUID(uid) when there is no nickname or no row.
                            conversation.setTitle(TextUtils.isEmpty(userInfo.getNickName()) ? StringUtil.encryptUID(uid) : userInfo.getNickName());
                        } else {
                            conversation.setTitle(StringUtil.encryptUID(uid));
                        }
                        CTChatConversationDbStore.instance().insertConversation(conversation);
                    }

                    if (null != userInfo) {
                        triggerContactInfoUpdateEvent(userInfo.getContactInfo());
                    }

                    if (null != callBack) {
                        // Success passes on the HTTP layer's exception object unchanged.
                        callBack.onResult(IMResultCallBack.ErrorCode.SUCCESS, null, e);
                    }
                } else {
                    if (null != callBack) {
                        callBack.onResult(IMResultCallBack.ErrorCode.FAILED, null, e);
                    }
                }
            }

        };
        IMHttpClientManager.instance().asyncPostRequest(targetUrl, body, internalCallback, 30000);
    }

    @Override
    public void addContactInfoListener(IMContactInfoListener contactInfoListener, String conversationId) {
        if (null != contactInfoListener) {
            String id = conversationId;
            if (TextUtils.isEmpty(conversationId))
                id = "default_key";
            if (null == imContactInfoListenerMap)
                imContactInfoListenerMap = new HashMap<>();
            imContactInfoListenerMap.put(id, contactInfoListener);
        }
    }

    @Override
    public void removeContactInfoListener(IMContactInfoListener contactInfoListener, String conversationId) {
        if (null != contactInfoListener) {
            String id = conversationId;
            if (TextUtils.isEmpty(conversationId))
                id = "default_key";
            if (null != imContactInfoListenerMap && imContactInfoListenerMap.containsKey(id)) {
                imContactInfoListenerMap.remove(id);
            }
        }
    }


    /**
     * 通知联系人信息变化的监听
     *
     * @param event
     */
    @Subscribe
    public void onEvent(IMContactInfoEvent event) {
        // Each matching listener gets the same copied list, in this order: the listener for the
        // contact's id, then "default_key", "chat_list_key" and "chat_tab_list_key". A listener
        // stored under several keys is called once per key.
        List<ContactInfo> contactInfoList = event.getContactInfoList();
        CopyOnWriteArrayList<ContactInfo> contactInfos = null;
        if (null != contactInfoList) {
            // The copy gives listeners a snapshot independent of the event's own list.
            contactInfos = new CopyOnWriteArrayList<>(contactInfoList);
        }

        String id = "";

        // The id is used only for a single-contact event, e.g. one contact "u1" reaches the "u1"
        // listener. Lists of any other size use the empty key.
        if (contactInfos.size() == 1) {
            ContactInfo contactInfo = contactInfos.get(0);
            id = contactInfo.getContactId();
        }

        switch (event.getEvent()) {
            case CONTACT_INFO_UPDATE://触发联系人信息更新事件
                if (imContactInfoListenerMap.containsKey(id)) {
                    imContactInfoListenerMap.get(id)
                            .onContactInfoUpdate(contactInfos);
                }

                if (imContactInfoListenerMap
                        .containsKey("default_key")) {
                    imContactInfoListenerMap
                            .get("default_key")
                            .onContactInfoUpdate(contactInfos);
                }
                CopyOnWriteArrayList<ContactInfo> contacts = contactInfos;
                IMContactInfoListener listener;
                if (imContactInfoListenerMap
                        .containsKey("chat_list_key")) {
                    logger.d("onReceiveMessage listner "
                            + "CHAT_LIST_LISTENER_KEY");
                    listener = imContactInfoListenerMap
                            .get("chat_list_key");
                    listener.onContactInfoUpdate(contacts);
                }
                if (imContactInfoListenerMap
                        .containsKey("chat_tab_list_key")) {
                    logger.d("onReceiveMessage listner "
                            + "CHAT_TAB_LIST_LISTENER_KEY");
                    listener = imContactInfoListenerMap
                            .get("chat_tab_list_key");
                    listener.onContactInfoUpdate(contacts);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 触发联系人信息改变事件
     *
     * @param contactInfo
     */
    public void triggerContactInfoUpdateEvent(ContactInfo contactInfo) {
        // A contact without an id is skipped. Otherwise a one-element CONTACT_INFO_UPDATE event is
        // posted on the event bus, which reaches onEvent once this manager has registered in
        // doOnStart.
        if (contactInfo == null || TextUtils.isEmpty(contactInfo.getContactId())) {
            return;
        }
        List<ContactInfo> contactInfoList = new ArrayList<ContactInfo>();
        contactInfoList.add(contactInfo);

        IMContactInfoEvent contactInfoEvent = new IMContactInfoEvent(IMContactInfoEvent.Event.CONTACT_INFO_UPDATE,
                contactInfoList);
        CTIMHelperHolder.getEventBusHelper().post(contactInfoEvent);
        logger.d("post triggerContactInfoUpdateEvent and contactid = "
                + contactInfo.getContactId() + "， username = "
                + contactInfo.getNickName() + "， memonme = "
                + contactInfo.getMemoName());
    }
}
