/*
 * Adapts the shared chat list fragment for the host app once the parent has built the view in
 * onActivityCreated. It sets up the notification banner and, when nickname recommendation applies,
 * fetches suggested nicknames and inflates a nickname guide on the UI thread. Outside production
 * it also shows a test icon. The status bar is set white once for non-tab sources, while tab
 * sources re-apply their style on every resume and every un-hide. Back presses go to the nickname
 * guide first, when it has been inflated, and only then to the parent.
 */
package ctrip.android.imkit.listv3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.annotation.Nullable;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.service.IMKitServiceManager;
import ctrip.android.imkit.utils.ChatListUtil;
import ctrip.android.imkit.widget.ChatNickSettingLayout;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.config.IMSDKConfig;
import ctrip.android.imlib.sdk.constant.EnvType;
import ctrip.android.imlib.sdk.socket.IMConnectionService;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMNotificationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BizChatListFragmentV3 extends ctrip.android.imkit.listv3.ChatListFragmentV3 {
    private IMNotificationView mNotificationView;
    /**
     * Stays null until the nickname stub is inflated, so onBackPressed must null-check it before
     * delegating.
     */
    private ChatNickSettingLayout mNickGuide;
    private IMKitFontView imPlusTest;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only non-tab lists are set to a white status bar here; tab lists are handled by
        // resumeStatusBar on each resume or un-hide instead.
        if (listSource != ListSource.TAB) {
            ChatStatusBarUtil.resumeStatusBarColor(getActivity(),
                getContext().getResources().getColor(R.color.chat_color_ffffff), true);
        }

        mNotificationView = (IMNotificationView) $(mRootView, R.id.chat_list_notification_view);
        mNotificationView.setOpenButtonText(StringResUtil.getString2(R.string.imkit_notify_open_title_v3));
        mNotificationView.setTitleText(StringResUtil.getString2(R.string.imkit_notify_open_desc_v3));
        mNotificationView.setPageId(generatePageCode());
        if (needNickRecommend()) {
            IMActionLogUtil.logCode("get_random_nickname");
            // The callback touches no views directly; all UI work is posted through
            // ThreadUtils.runOnUiThread, so the callback's thread does not matter.
            IMKitServiceManager.getRecNickName(30, new IMResultCallBack() {

                @Override
                public void onResult(ErrorCode errorCode, Object result, Exception e) {
                    // Expects the result to be an ArrayList of strings; any other type fails at
                    // this cast.
                    handleRecNickNames(errorCode, ((ArrayList<String>) result), e);
                }

                public void handleRecNickNames(ErrorCode errorCode, final ArrayList<String> nickNames, Exception e) {
                    Map<String, Object> info = new HashMap<>();
                    // A non-success code, a null list or an empty list logs "fail" and returns
                    // without showing any guide.
                    if (errorCode != ErrorCode.SUCCESS
                        || null == nickNames || nickNames.size() <= 0) {
                        info.put("result", "fail");
                        IMActionLogUtil.logCode("get_random_nickname_res", info);
                        return;
                    }
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // 昵称引导布局通过ViewStub按需加载
                            if (mRootView == null) {
                                return;
                            }
                            // A ViewStub leaves the hierarchy once inflated, so a later lookup
                            // returns null and the early return stops the guide being inflated
                            // twice.
                            ViewStub nickViewStub =
                                (ViewStub) mRootView.findViewById(R.id.chat_list_nick_guide);
                            if (nickViewStub == null) {
                                return;
                            }
                            nickViewStub.inflate();
                            mNickGuide = (ChatNickSettingLayout) $(mRootView, R.id.nick_guide_shadow);
                            if (mNickGuide != null) {
                                mNickGuide.showNickGuideUI(nickNames);
                            }
                        }
                    });

                    // "ok" is logged as soon as the UI work is posted, before the guide is
                    // actually shown.
                    info.put("result", "ok");
                    IMActionLogUtil.logCode("get_random_nickname_res", info);
                }
            });
        }

        // 非生产环境显示测试入口
        if (IMSDK.getSDKOptions().envType != EnvType.PRD) {
            imPlusTest = (IMKitFontView) $(mRootView, R.id.title_test);
            imPlusTest.setCode(IconFont.iconGlyph10);
            if (null != imPlusTest) {
                imPlusTest.setVisibility(View.VISIBLE);
                imPlusTest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reconnects the socket when it is down before opening the side bar, so
                        // the test entry also restores the connection.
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
    protected boolean needNickRecommend() {
        // Requires both the main app and ChatNickSettingLayout.needShow(); if either is false, no
        // nickname request is made in onActivityCreated.
        return IMSDKConfig.isMainApp() && ChatNickSettingLayout.needShow();
    }

    @Override
    public boolean onBackPressed() {
        // If the inflated nickname guide handles back, the press is consumed and the parent never
        // sees it.
        if (mNickGuide != null && mNickGuide.back()) {
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (null != mNotificationView) {
            mNotificationView.onResume();
        }
        IMActionLogUtil.logTrace("o_im_message_list_new", null);
        resumeStatusBar();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            resumeStatusBar();
        }
    }

    /**
     * Applies the tab status-bar style only while the fragment is visible, so a hidden tab does
     * not override another screen's status bar.
     */
    private void resumeStatusBar() {
        if (listSource == ListSource.TAB && !isHidden()) {
            ChatStatusBarUtil.resumeStatusBarForTabList(getActivity(), true, statusBarView);
        }
    }
}
