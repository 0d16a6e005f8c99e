/*
 * Hotel-specific single chat screen built on SingleChatFragment. When the activity is created, it
 * reads hotel fields from the options' extra JSON, asks the chat service to create a thread from
 * that JSON with the chat id added, and adopts the returned thread id. It also switches the input
 * bar to robot mode and hides the settings entry. Finally it inflates an announcement banner whose
 * collapsed state is kept in shared preferences across pages.
 */
package ctrip.android.imkit.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatDetailStartManager;
import ctrip.android.imkit.mbconfig.ShowAnnounceConfig;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.model.IMThreadInfo;
import ctrip.android.imlib.sdk.msg.IMChatService;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.SharedPreferencesUtil;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HotelSingleChatFragment extends SingleChatFragment {

    private String hotelTitle;
    private String hotelId;
    private String hotelOrderId;
    private IMTextView announceContent;
    private ImageView announceClose;
    private String ANNOUNCE_CLOSED = "hotel_announce_closed";
    private boolean announceClosed;
    /**
     * Overwritten in onCreate with 18 dp converted to pixels; used only as the right padding while
     * the banner is collapsed to one line.
     */
    private int rightPadding = 60;//最大行1时内容文字的右侧padding

    public static HotelSingleChatFragment newInstance(ChatActivity.Options param) {
        HotelSingleChatFragment hotelSingleChat = new HotelSingleChatFragment();
        hotelSingleChat.setArguments(param);
        return hotelSingleChat;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rightPadding = DensityUtils.dp2px(getContext(), 18);
    }

    @Override
    protected boolean needOrderEntrance() {
        return false;
    }

    @Override
    public void onAvatarClick(ImkitChatMessage imKitMessage, boolean left, ImageView v) {

    }

    @Override
    public boolean isBaseBizChatPage() {
        return true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        String extJson = null;
        if (null != chatOptions) {
            extJson = chatOptions.extraJsonStr;
            // With empty extra JSON, no thread is created and the hotel fields stay null; the
            // trace below is still logged, with a null extInfo.
            if (!TextUtils.isEmpty(extJson)) {
                createThread(extJson);
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(extJson);
                    // optString returns an empty string for missing keys, so absent fields become
                    // "" rather than null.
                    hotelTitle = jsonObject.optString("hotelTitle");
                    hotelId = jsonObject.optString("hotelId");
                    hotelOrderId = jsonObject.optString("orderId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Map<String, Object> map = new HashMap<>();
            map.put("extInfo", extJson);
            IMActionLogUtil.logTrace("hotel_single_chat", map);
        }

        updateTitleText(hotelTitle);
        // 设置输入框为机器人模式
        if (null != chatMessageInputBar) {
            chatMessageInputBar.setRobotMode(true);
        }
        settingView.setVisibility(View.GONE);

        // If the stub is not found, for example because it was already inflated and replaced, the
        // banner setup is skipped.
        ViewStub viewStub = (ViewStub) $(getView(), R.id.hotel_announce_stub);
        if (viewStub != null) {
            View view = viewStub.inflate();
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                announceContent = view.findViewById(R.id.announce_content);
                announceClose = view.findViewById(R.id.announce_close);
                // Reads the stored collapsed flag; with no stored value the banner starts
                // expanded.
                announceClosed = SharedPreferencesUtil.getCPBoolean(ANNOUNCE_CLOSED, false);
                initAnnounceState();
                announceClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setAnnounceState();
                    }
                });
                LogUtil.d("HotelSingle", "hasOnclickListener = " + view.hasOnClickListeners());
            }
        }
    }

    @Override
    protected String customInputTip() {
        return StringResUtil.getString2(R.string.imkit_chat_hotel_email_input_hint);
    }

    private void initAnnounceState() {
        String announce = ShowAnnounceConfig.checkAnnouncement("" + bizType);
        if (!TextUtils.isEmpty(announce)) {
            announceContent.setText(announce);
        }
        // Collapsed means one line, right padding and the arrow rotated 180; expanded means
        // unlimited lines, no padding and the arrow at 0.
        announceContent.setPadding(0, 0, announceClosed ? rightPadding : 0, 0);
        announceContent.setMaxLines(announceClosed ? 1 : Integer.MAX_VALUE);
        announceClose.setRotation(announceClosed ? 180 : 0);
    }

    private void setAnnounceState() {
        // Toggles between collapsed and expanded. Only collapsing writes the preference, and it
        // writes true since announceClosed is false on that path. Expanding changes just this
        // view, so the stored flag stays true.
        if (announceClosed) {
            announceContent.setMaxLines(Integer.MAX_VALUE);
        } else {
            announceContent.setMaxLines(1);
            SharedPreferencesUtil.putCPBoolean(ANNOUNCE_CLOSED, !announceClosed);
        }
        announceClosed = !announceClosed;
        announceClose.setRotation(announceClosed ? 180 : 0);
        announceContent.setPadding(0, 0, announceClosed ? rightPadding : 0, 0);
    }


    private void createThread(String extJson) {
        IMThreadInfo thread = new IMThreadInfo();
        com.alibaba.fastjson.JSONObject jsonObject = null;
        try {
            // If parsing fails, jsonObject stays null and the thread is created with the extra
            // JSON unchanged, without hotelUid.
            jsonObject = com.alibaba.fastjson.JSONObject.parseObject(extJson);
        } catch (com.alibaba.fastjson.JSONException e) {
            e.printStackTrace();
        }
        if (null != jsonObject) {
            // Adds the chat id under hotelUid, so the thread's extend JSON carries it alongside
            // the caller's fields.
            jsonObject.put("hotelUid", chatId);
            extJson = jsonObject.toString();
        }
        thread.setExtend(extJson);
        thread.setSubject("HotelInfo");
        thread.setNativeLink(ChatDetailStartManager.getChatSchema("114", chatId, "", ""));

        IMSDK.getService(IMChatService.class).createThread(thread, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object o, Exception e) {
                // The result object is cast to IMThreadInfo before the checks in onThreadCreated.
                onThreadCreated(errorCode, (IMThreadInfo) o, e);
            }
        });
    }

    public void onThreadCreated(IMResultCallBack.ErrorCode errorCode, IMThreadInfo threadInfo, Exception e) {
        // Adopts the new thread id only on SUCCESS with a non-empty id; any other outcome leaves
        // the current thread id as it was.
        if (errorCode == IMResultCallBack.ErrorCode.SUCCESS && null != threadInfo && !TextUtils.isEmpty(threadInfo.getThreadId())) {
            refreshThreadID(threadInfo.getThreadId());
        }
    }
}
