/*
 * Runs a one-to-one chat screen on top of BaseChatFragment: it hides the chat tools panel, turns
 * the setting button into a link to ChatSettingFragment, and hands any shared message to the
 * presenter once the activity is created. The chat id from the arguments and the fixed
 * conversation type chat are what its overrides report.
 */
package ctrip.android.imkit.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.NoDoubleClickListener;
import ctrip.android.imlib.chatenum.ConversationType;
import ctrip.android.imlib.service.CTChatMessage;
import ctrip.base.logical.util.CtripActionLogUtil;

import java.util.HashMap;
import java.util.Map;

public class SingleChatFragment extends BaseChatFragment {

    /**
     * Fixed when the object is constructed, so tags from generateTag differ between instances
     * created in different milliseconds.
     */
    private final long creationTime = System.currentTimeMillis();
    private ImageView settingButton;

    public static SingleChatFragment newInstance(String chatId, CTChatMessage message) {
        SingleChatFragment fragment = new SingleChatFragment();
        Bundle args = new Bundle();
        args.putString("chatId", chatId);
        args.putParcelable("chatMessage", message);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Besides the id and message, stores the plugin source, business type and flightSelfServiceURL
     * under the keys chatFrom, chatBizType and chatHomeURL.
     */
    public static SingleChatFragment newInstance(String chatId, CTChatMessage message, String fromPlugin, String flightSelfServiceURL, String bizType) {
        SingleChatFragment fragment = new SingleChatFragment();
        Bundle args = new Bundle();
        args.putString("chatId", chatId);
        args.putParcelable("chatMessage", message);
        args.putString("chatFrom", fromPlugin);
        args.putString("chatBizType", bizType);
        args.putString("chatHomeURL", flightSelfServiceURL);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public String generateTag() {
        return this.getClass().getName() + "_chat_" + creationTime;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is available here because onActivityCreated runs after onCreateView.
        getView().findViewById(R.id.chat_tools).setVisibility(View.GONE);
        settingButton = getView().findViewById(R.id.setting);
        settingButton.setImageResource(R.drawable.imkit_single_chat_setting);
        settingButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                ChatSettingFragment chatSettingFragment = ChatSettingFragment.newInstance(chatId);
                addFragment(chatSettingFragment);
                hideKeyboardAndStopAudio();
            }
        });
        // sharedMessage is inherited. It is passed to the presenter only after the view is set up.
        if (sharedMessage != null) {
            mPresenter.shareChatMessage(sharedMessage);
        }
    }

    /**
     * Logs the settings-button click with ChannelCode "im".
     */
    private void hideKeyboardAndStopAudio() {
        Map<String, String> data = new HashMap<>();
        data.put("ChannelCode", "im");
        CtripActionLogUtil.logCode("im_privatechat_clicksetting", data);
    }


    @Override
    public String generateChatId() {
        return chatId;
    }

    @Override
    public ConversationType generateConversationType() {
        return ConversationType.chat;
    }

    /**
     * Fixed page id for the one-to-one chat screen.
     */
    protected String generatePageId() {
        return "IM_privatechat";
    }
}
