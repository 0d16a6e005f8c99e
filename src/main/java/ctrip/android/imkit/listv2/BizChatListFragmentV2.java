/*
 * Sets up the chat list screen for the business app on top of the base list fragment, once that
 * fragment has inflated its layout. It adapts the status bar to the title bar and wires a
 * notification banner whose visibility also shows or hides a divider. In the main app, when the
 * nick guide should show, it asks for recommended nicknames and inflates a guide from a ViewStub
 * on the UI thread. Outside the production environment it shows a test icon that reconnects the
 * socket and opens a side bar. Back presses go to the nick guide first.
 */
package ctrip.android.imkit.listv2;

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

public class BizChatListFragmentV2 extends ChatListFragmentV2 {
    /**
     * Test icon in the title bar, looked up only outside production.
     */
    private IMKitFontView imPlusTest;
    /**
     * Stays null until the nickname request succeeds and the stub is inflated, so onBackPressed
     * must null-check it.
     */
    private ChatNickSettingLayout mNickGuide;
    private View mNotificationDivider;
    private IMNotificationView mNotificationView;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle bundle) {
        super.onActivityCreated(bundle);
        // Relies on titleBar and mRootView, which the base onCreateView set, so it cannot move
        // before super.onActivityCreated.
        ChatStatusBarUtil.resumeStatusBar(getActivity(), false, this.titleBar, $(this.mRootView, R.id.chat_status_bar_view));
        this.mNotificationView = (IMNotificationView) $(this.mRootView, R.id.chat_list_notification_view);
        this.mNotificationDivider = $(this.mRootView, R.id.chat_list_notification_divider);
        // Keeps the divider in step with the banner, so the divider is visible only while the
        // banner is.
        this.mNotificationView.setOnVisibleChangeListener(new IMNotificationView.VisibleChangeListener() {
            @Override
            public void onChange2(View view, boolean visible) {
                if (BizChatListFragmentV2.this.mNotificationDivider != null) {
                    BizChatListFragmentV2.this.mNotificationDivider.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            }
        });
        this.mNotificationView.setOpenButtonText(StringResUtil.getString(R.string.imkit_notify_open_title));
        this.mNotificationView.setTitleText(StringResUtil.getString(R.string.imkit_notify_open_desc));
        // Tags the banner with the page code, which is the message list tag unless a subclass
        // overrides generatePageCode.
        this.mNotificationView.setPageId(generatePageCode());
        if (needNickRecommend()) {
            IMActionLogUtil.logCode("get_random_nickname");
            // Requests 30 nicknames. The result may arrive off the UI thread, so view work is
            // posted through ThreadUtils.runOnUiThread.
            IMKitServiceManager.getRecNickName(30, new IMResultCallBack<ArrayList<String>>() {
                @Override
                public void onResult(ErrorCode errorCode, ArrayList<String> nickNames, Exception exc) {
                    onRecNickNameResult(errorCode, nickNames, exc);
                }

                public void onRecNickNameResult(ErrorCode errorCode, final ArrayList<String> nickNames, Exception exc) {
                    Map<String, Object> map = new HashMap<>();
                    // Only a successful, non-empty result shows the guide. Any other outcome logs
                    // "fail" and leaves the views untouched.
                    if (errorCode == ErrorCode.SUCCESS && nickNames != null && nickNames.size() > 0) {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (BizChatListFragmentV2.this.mRootView != null) {
                                    ViewStub viewStub = (ViewStub) BizChatListFragmentV2.this.mRootView.findViewById(R.id.chat_list_nick_guide);
                                    // A ViewStub removes itself from the hierarchy once inflated,
                                    // so a later lookup returns null and the guide is never
                                    // inflated twice.
                                    if (viewStub != null) {
                                        viewStub.inflate();
                                        BizChatListFragmentV2.this.mNickGuide = (ChatNickSettingLayout) BizChatListFragmentV2.this.$(BizChatListFragmentV2.this.mRootView, R.id.nick_guide_shadow);
                                        if (BizChatListFragmentV2.this.mNickGuide != null) {
                                            BizChatListFragmentV2.this.mNickGuide.showNickGuideUI(nickNames);
                                        }
                                    }
                                }
                            }
                        });
                        // Logs "ok" as soon as the UI work is posted, before the guide is actually
                        // shown.
                        map.put("result", "ok");
                        IMActionLogUtil.logCode("get_random_nickname_res", map);
                        return;
                    }
                    map.put("result", "fail");
                    IMActionLogUtil.logCode("get_random_nickname_res", map);
                }
            });
        }
        // Any environment other than PRD gets the test entry.
        if (IMSDK.getSDKOptions().envType != EnvType.PRD) {
            this.imPlusTest = (IMKitFontView) $(this.titleBar, R.id.title_test);
            this.imPlusTest.setCode(IconFont.plusTestIcon);
            if (this.imPlusTest != null) {
                this.imPlusTest.setVisibility(View.VISIBLE);
                this.imPlusTest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reconnects the socket before opening the side bar if it is not
                        // connected.
                        if (!IMSDK.getService(IMConnectionService.class).isConnected()) {
                            IMSDK.getService(IMConnectionService.class).connect(false, null);
                        }
                        ChatListUtil.processSideBar(BizChatListFragmentV2.this.getActivity());
                    }
                });
            }
        }
    }

    @Override
    public boolean needMessageList() {
        // Shows the message list only when running inside the main app.
        return IMSDKConfig.isMainApp();
    }

    @Override
    protected boolean needNickRecommend() {
        // Needs both the main app and ChatNickSettingLayout's own display check.
        return IMSDKConfig.isMainApp() && ChatNickSettingLayout.needShow();
    }

    @Override
    public boolean onBackPressed() {
        // The guide consumes the back press when back() returns true. Otherwise the base fragment
        // finishes the activity.
        if (this.mNickGuide != null && this.mNickGuide.back()) {
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The banner exists only after onActivityCreated, hence the null check.
        if (this.mNotificationView != null) {
            this.mNotificationView.onResume();
        }
        // Logs a trace on every resume, not only the first.
        IMActionLogUtil.logTrace("o_im_message_list_new", null);
    }
}
