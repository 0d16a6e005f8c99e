/*
 * Settings page for a one-to-one conversation, with the peer user id taken from the arguments. The
 * fragment reads the id and registers for events before the base class creates a
 * ChatSettingPresenter, which needs that id. Each resume asks the presenter to load user info. The
 * presenter answers through showUserInfo, which binds the avatar, name, message-block switch and,
 * in the main app only, the pin-to-top switch. Switch taps go to the presenter, and
 * setBlockChecked, back and refreshDialog let it update the page. A PersonRemarkEvent for this
 * user reloads the info.
 */
package ctrip.android.imkit.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.ChatSettingContract;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.presenter.ChatSettingPresenter;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ChatSettingViewModel;
import ctrip.android.imkit.viewmodel.events.ChatAvatarClickEvent;
import ctrip.android.imkit.viewmodel.events.PersonRemarkEvent;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imkit.widget.ImkitSwitch;
import ctrip.android.imkit.widget.RoundImageView;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.widget.IMTextView;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class ChatSettingFragment extends BasePresenterFragment<ChatSettingContract.Presenter> implements ChatSettingContract.View {

    /**
     * Argument key holding the peer user id.
     */
    public static final String BUNDLE_TAG_USER_ID = "user_id";
    private View mRootView;
    private String userId;
    private ChatSettingViewModel model;
    private ImkitSwitch mBlock;
    private ImkitSwitch mTop;
    private IMTextView userName;

    public static ChatSettingFragment newInstance(String userId) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_TAG_USER_ID, userId);
        ChatSettingFragment fragment = new ChatSettingFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // userId must be set before super.onCreate, because BasePresenterFragment calls
        // createPresenter there and the presenter is built with that id.
        Bundle bundle = getArguments();
        if (bundle != null) {
            userId = bundle.getString(BUNDLE_TAG_USER_ID);
        }
        // Paired with the unregister in onDestroy; the subscription serves onEvent below.
        EventBusManager.register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected ChatSettingContract.Presenter createPresenter() {
        return new ChatSettingPresenter(userId, this);
    }

    @Override
    public void onActivityCreated(Bundle viewCreate) {
        super.onActivityCreated(viewCreate);
        // Tints the status bar opaque white (0xFFFFFFFF) for this page.
        ChatStatusBarUtil.resumeStatusBarColor(getActivity(), 0xFFFFFFFF, true);
        new ChatSettingPresenter(userId, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.chat_settings_fragment, container, false);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made on pages opened from here show up on return.
        mPresenter.loadUserInfo();
    }

    @Override
    public void showUserInfo(final ChatSettingViewModel viewModel) {
        // May run after every load; each call rebinds views and replaces the listeners instead of
        // adding new ones.
        model = viewModel;

        IMKitFontView back = mRootView.findViewById(R.id.back);
        back.setCode(IconFont.iconGlyph21);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.back(v);
            }
        });
        RoundImageView avatar = mRootView.findViewById(R.id.iv_user_avatar);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts an avatar-click event on the UI thread, with a flag set when the peer id
                // matches the logged-in account ignoring case.
                EventBusManager.postOnUiThread(new ChatAvatarClickEvent(null, viewModel.getUserId(), viewModel.getUserId(),
                        StringUtil.equalsIgnoreCase(viewModel.getUserId(), IMSDK.getService(IMLoginService.class).currentAccount()), null, "chat"));
            }
        });
        IMImageLoaderUtil.displayChatAvatar(viewModel.getUserAvatar(), avatar);
        userName = mRootView.findViewById(R.id.tv_user_name);
        // Display name comes from Utils.getShowName, given only the nickname and user id.
        userName.setText(Utils.getShowName(null, null, viewModel.getUserNickName(), viewModel.getUserId()));
        mBlock = mRootView.findViewById(R.id.sc_message_block);
        mBlock.setChecked(viewModel.getMessageBlock());
        // A click listener, not a checked-change listener, so setChecked from the model or from
        // setBlockChecked never reaches the presenter.
        mBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.messageBlockChanged(mBlock);
            }
        });

        mTop = mRootView.findViewById(R.id.sc_conversation_top);
        if (IMSDKConfig.isMainApp()) {
            // Clears the old listener before setChecked, so applying the model value is not
            // treated as a user toggle that calls the presenter and logs.
            mTop.setOnCheckedChangeListener(null);
            mTop.setChecked(viewModel.isTop());
            mTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Updates the model, then the presenter, then logs the partner id with switch
                    // 1 for on and 0 for off.
                    viewModel.setTop(isChecked);
                    mPresenter.topBlockChanged(buttonView, isChecked);
                    Map<String, Object> dic = new HashMap<>();
                    dic.put("partnerJid", userId);
                    dic.put("switch", isChecked ? 1 : 0);
                    IMActionLogUtil.logCode("c_im_top_switch", dic);
                }
            });
        } else {
            // Outside the main app the switch, its label and its divider are all hidden.
            mTop.setVisibility(View.GONE);
            mRootView.findViewById(R.id.sc_conversation_top_text).setVisibility(View.GONE);
            mRootView.findViewById(R.id.chat_setting_divider1).setVisibility(View.GONE);
        }
    }

    @Override
    public void back() {
        dismissSelf();
    }

    @Override
    public void refreshDialog(boolean show) {
        refreshLoadingDialog(show);
    }


    @Override
    public void setBlockChecked(boolean targetChecked) {
        // Changes only the switch state; the click listener does not fire for setChecked.
        mBlock.setChecked(targetChecked);
    }

    @Override
    protected String generatePageCode() {
        //单聊设置页面
        return "IM_singlesetting";
    }

    @Override
    public void onDestroy() {
        // Unregisters before teardown so no events are delivered while the fragment is destroyed.
        EventBusManager.unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(PersonRemarkEvent event) {
        // Matches the user id ignoring case; remark events for other users are ignored.
        if (event != null && StringUtil.equalsIgnoreCase(userId, event.uid)) {
            mPresenter.loadUserInfo();
        }
    }

}
