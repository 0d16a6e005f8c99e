/*
 * Single chat page that can put a listing card into the conversation. In onActivityCreated it
 * reads title, description, jump URL, image URL and price from the options' extra JSON and puts
 * the input bar in robot mode. On message reloads and on resume it adds a custom card message when
 * title and detail URL are present, but only until the first resume finishes. After that,
 * sentOnResume blocks further cards. Every outgoing message gets business type "5".
 */
package ctrip.android.imkit.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BnBSingleChatFragment extends SingleChatFragment {
    /**
     * Keys read from chatOptions.extraJsonStr; optString returns "" for a missing key, so the
     * field stays empty.
     */
    public static final String CHAT_EXTRA_TITLE = "extraTitle";
    public static final String CHAT_EXTRA_DESC = "extraDesc";
    public static final String CHAT_EXTRA_JUMP_URL = "extraJumpUrl";
    public static final String CHAT_EXTRA_IMG_URL = "extraImgUrl";
    public static final String CHAT_EXTRA_PRICE = "extraPrice";

    private String cardTitle = "";
    private String cardDescription = "";
    private String cardImgUrl = "";
    private String cardDetailUrl = "";
    private String cardPrice = "";
    protected boolean sentOnResume = false; //onResume后是否发送过消息
    public static BnBSingleChatFragment newInstance(ChatActivity.Options chatOptions) {
        BnBSingleChatFragment fragment = new BnBSingleChatFragment();
        fragment.setArguments(chatOptions);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Malformed JSON throws in the constructor, leaving every card field empty, so no card is
        // ever added.
        if (chatOptions != null && !TextUtils.isEmpty(chatOptions.extraJsonStr)) {
            try {
                JSONObject extra = new JSONObject(chatOptions.extraJsonStr);
                cardTitle = extra.optString(CHAT_EXTRA_TITLE);
                cardDescription = extra.optString(CHAT_EXTRA_DESC);
                cardDetailUrl = extra.optString(CHAT_EXTRA_JUMP_URL);
                cardImgUrl = extra.optString(CHAT_EXTRA_IMG_URL);
                cardPrice = extra.optString(CHAT_EXTRA_PRICE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (chatMessageInputBar != null) {
            chatMessageInputBar.setRobotMode(true);
        }
    }

    @Override
    protected String generatePageCode() {
        return "IM_bnb_chat";
    }

    @Override
    public void setMessageParams(IMMessage msg) {
        super.setMessageParams(msg);
        if (msg != null) {
            // Tags each outgoing message with business type "5".
            msg.setBizType("5");
        }
    }

    @Override
    public void onMessageReload() {
        super.onMessageReload();
        checkSendCardMsg();
    }

    @Override
    public void onResume() {
        super.onResume();
        checkSendCardMsg();

        // Set after the check, so the first resume can still add the card while later resumes and
        // reloads do not.
        sentOnResume = true;
    }

    /**
     * Adds the card message when title and detail url are set and nothing was sent on resume yet
     */
    private void checkSendCardMsg(){
        // Title and detail URL are required; image, description and price may be empty strings.
        if (!TextUtils.isEmpty(cardTitle) &&
                !TextUtils.isEmpty(cardDetailUrl) && !sentOnResume) {
            JSONObject cardJsonObject = new JSONObject();
            try {
                cardJsonObject.put("cardImg", cardImgUrl);
                cardJsonObject.put("cardTitle", cardTitle);
                cardJsonObject.put("cardDescription", cardDescription);
                cardJsonObject.put("cardDetailUrl", cardDetailUrl);
                cardJsonObject.put("cardPrice", cardPrice);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Added through the presenter as a UI custom message with its fixed label and type
            // code CHT05, then an exposure code is logged.
            mPresenter.addUICustomMessage("民宿卡片消息", "CHT05", cardJsonObject);
            IMActionLogUtil.logCode("im_appear_bnb_room");
        }
    }

    @Override
    protected boolean needOrderEntrance() {
        return IMSDKConfig.isMainApp();
    }

    @Override
    public boolean isBaseBizChatPage() {
        return true;
    }
}
