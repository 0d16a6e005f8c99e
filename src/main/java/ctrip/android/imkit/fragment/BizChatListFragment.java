/*
 * Adds three things to the chat list screen: a notification banner with a divider that follows its
 * visibility, an optional nickname-suggestion guide, and a test entry shown outside production.
 * All setup runs in onActivityCreated, after the base class has built mRootView. Nickname
 * suggestions are fetched asynchronously, and the guide is then inflated from a ViewStub on the UI
 * thread. Back presses go to the guide before the base list handles them. Several features are
 * enabled only when IMSDKConfig.isMainApp is true.
 */
package ctrip.android.imkit.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import org.jetbrains.annotations.NotNull;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.service.IMKitServiceManager;
import ctrip.android.imkit.utils.ChatListUtil;
import ctrip.android.imkit.utils.ThreadUtils;
import ctrip.android.imkit.widget.ChatNickSettingLayout;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.constant.EnvType;
import ctrip.android.imlib.sdk.socket.IMConnectionService;
import ctrip.android.imlib.sdk.ubt.CtripActionLogUtil;
import ctrip.android.kit.utils.ResourceUtil;
import ctrip.android.kit.widget.IMNotificationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BizChatListFragment extends ChatListFragment {

    /**
     * Shown or hidden in step with the banner through the banner's visibility listener.
     */
    private View mNotificationDivider;
    private IMNotificationView mNotificationView;
    /**
     * Stays null until suggestions arrive and the stub is inflated, so every use checks for null.
     */
    private ChatNickSettingLayout mNickGuide;
    private View listTitle;
    /**
     * Looked up and made visible only when the SDK environment is not PRD.
     */
    private View imPlusTest;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only delegates; the layout and mRootView come from the base class.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ChatStatusBarUtil.resumeStatusBarColor(getActivity(), Color.WHITE,
                true);

        // These lookups read mRootView, so they must run after the super call above.
        mNotificationView = $(mRootView, R.id.chat_list_notification_view);
        mNotificationDivider = $(mRootView, R.id.chat_list_notification_divider);
        mNotificationView.setOnVisibleChangeListener(new IMNotificationView.OnVisibleChangeListener() {
            @Override
            public void onChange(View root, boolean visible) {
                if (mNotificationDivider != null) {
                    mNotificationDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
        mNotificationView.setOpenButtonText(ResourceUtil.getString(R.string.imkit_notify_open_title));
        mNotificationView.setTitleText(ResourceUtil.getString(R.string.imkit_notify_open_desc));
        mNotificationView.setPageId(this.generatePageCode());

        // True only in the main app and when the nickname layout reports that it should show.
        if (needNickRecommend()) {
            CtripActionLogUtil.logCode("get_random_nickname");
            // 获取昵称推荐
            IMKitServiceManager.getRecNickName(30, new IMResultCallBack<ArrayList<String>>() {
                @Override
                public void onResult(@NotNull ErrorCode errorCode, ArrayList<String> result, @org.jetbrains.annotations.Nullable Exception e) {
                    handleResult(errorCode, result, e);
                }

                // The log map records the outcome once per request as "ok" or "fail".
                public void handleResult(@NotNull ErrorCode errorCode, final ArrayList<String> nicks, @org.jetbrains.annotations.Nullable Exception e) {
                    Map<String, Object> map = new HashMap<>();

                    // Success needs the SUCCESS code and a non-empty list; a null or empty list is
                    // logged as "fail" and no guide is shown.
                    if (errorCode == ErrorCode.SUCCESS && nicks != null && nicks.size() > 0) {
                        // View inflation is posted to the UI thread because this callback does not
                        // run the view work itself.
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // findViewById returns the ViewStub only before its first inflate,
                                // because inflating replaces the stub in the tree. A repeated
                                // result therefore finds null and does not inflate again.
                                ViewStub viewStub = mRootView
                                        .findViewById(R.id.chat_list_nick_guide);
                                if (viewStub != null) {
                                    viewStub.inflate();
                                    mNickGuide = $(mRootView, R.id.nick_guide_shadow);
                                    if (mNickGuide != null) {
                                        mNickGuide.showNickGuideUI(nicks);
                                    }
                                }
                            }
                        });

                        // "ok" is logged as soon as the UI work is posted, before the guide is
                        // actually shown.
                        map.put("result", "ok");
                        CtripActionLogUtil.logCode("get_random_nickname_res", map);

                    } else {
                        map.put("result", "fail");
                        CtripActionLogUtil.logCode("get_random_nickname_res", map);
                    }
                }
            });
        }

        if (IMSDK.getSDKOptions().envType != EnvType.PRD) {
            imPlusTest = $(mRootView, R.id.chat_list_im_test);
            if (imPlusTest != null) {
                imPlusTest.setVisibility(View.VISIBLE);
                imPlusTest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Connects first if the socket is down, so the side bar opens with a live
                        // connection.
                        if (!IMSDK.getService(IMConnectionService.class).isConnected()) {
                            IMSDK.getService(IMConnectionService.class).connect(false, null);
                        }
                        ChatListUtil.processSideBar(getActivity());
                    }
                });
            }
        }
    }

    @Override
    public boolean needMessageList() {
        return IMSDKConfig.isMainApp();
    }

    @Override
    public boolean needOPStatus() {
        return IMSDKConfig.isMainApp();
    }

    @Override
    protected boolean needNickRecommend() {
        return IMSDKConfig.isMainApp() && ChatNickSettingLayout.needShow();
    }

    @Override
    public boolean onBackPressed() {
        // The guide gets the first chance at a back press; true means it consumed it, for example
        // by closing itself.
        if (mNickGuide != null) {
            if (mNickGuide.back()) {
                return true;
            }
        }
        return super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards resume to the banner; the null check covers a resume before onActivityCreated
        // has assigned it.
        if (mNotificationView != null) {
            mNotificationView.onResume();
        }
    }

}
