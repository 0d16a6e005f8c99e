/*
 * Hosts all IM chat pages in one activity. The static starters put a page ordinal and a serialized
 * Options object into an Intent, and onCreate reads them back to choose one fragment, first by
 * page and then by IM+ jump type or business type. Fragments report themselves through
 * setCurrentFragment and removeCurrentFragment, which track the visible fragment plus a stack of
 * earlier ones. A back press goes to the visible fragment first and pops the stack when the
 * fragment does not handle it. The activity finishes when the page or options are unusable or the
 * last fragment is removed.
 */
package ctrip.android.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSONObject;
import com.ctrip.apm.uiwatch.CTUIWatchInfoProvider;

import ctrip.android.imkit.ai.CommonAIFragment;
import ctrip.android.imkit.ai.EBKAIFragment;
import ctrip.android.imkit.ai.EBKReverseFragment;
import ctrip.android.imkit.ai.FlightAIFragment;
import ctrip.android.imkit.ai.HotelAIFragment;
import ctrip.android.imkit.ai.SpecialBusAIFragment;
import ctrip.android.imkit.ai.TourAIFragment;
import ctrip.android.imkit.ai.TrainAIFragment;
import ctrip.android.imkit.contract.BackHandlerInterface;
import ctrip.android.imkit.dependent.ChatShareModel;
import ctrip.android.imkit.dependent.ChatUserManager;
import ctrip.android.imkit.fragment.BaseFragment;
import ctrip.android.imkit.fragment.BasePresenterFragment;
import ctrip.android.imkit.fragment.BizGroupChatFragment;
import ctrip.android.imkit.fragment.BizSingleChatFragment;
import ctrip.android.imkit.fragment.BnBSingleChatFragment;
import ctrip.android.imkit.fragment.CarSingleChatFragment;
import ctrip.android.imkit.fragment.ChatSettingFragment;
import ctrip.android.imkit.fragment.GroupChatSettingFragment;
import ctrip.android.imkit.fragment.HotelSingleChatFragment;
import ctrip.android.imkit.fragment.ShareListFragment;
import ctrip.android.imkit.listv2.BizChatListFragmentV2;
import ctrip.android.imkit.listv3.BizChatListFragmentV3;
import ctrip.android.imkit.manager.FragmentExChangeManager;
import ctrip.android.imkit.manager.IMPlusManager;
import ctrip.android.imkit.mbconfig.SupportAIBizConfig;
import ctrip.android.imkit.utils.IMPlusUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.ChatListModel;
import ctrip.android.imkit.viewmodel.events.ActionPermissionRequestEvent;
import ctrip.android.imlib.sdk.constant.ConversationType;
import ctrip.android.imlib.sdk.implus.ai.BU;
import ctrip.android.imlib.sdk.implus.ai.Member;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMMessage;
import ctrip.android.imlib.sdk.support.audio.CTChatPlayerManager;
import ctrip.android.imlib.sdk.utils.BaseContextUtil;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 承载所有聊天详情相关页面的容器Activity
 * <p>
 * 可以通过Intent extra或startChatDetail等方法启动
 */
public class ChatActivity extends BaseActivity implements CTUIWatchInfoProvider, BackHandlerInterface {

    /**
     * The value is a PAGE ordinal; when the extra is missing it reads as 0, which is UNKNOWN.
     */
    private static final String EXTRA_GOTO_PAGE = "goto_page";// 要跳转到的页面

    /**
     * Fixed values reported through the UI watch provider interface; no extra user info map is
     * supplied.
     */
    public float getWatchEdgeTopIgnore() {
        return 0.05F;
    }

    public float getWatchEdgeBottomIgnore() {
        return 0.0F;
    }

    public Map<String, String> getWatchPageExtUserInfo() {
        return null;
    }

    protected BaseFragment currentFragment;// 栈顶的Fragment，切换之前把它推入fragmentsStacks

    /**
     * setCurrentFragment and removeCurrentFragment keep this stack free of duplicates and never
     * let it hold currentFragment itself.
     */
    private Stack<BaseFragment> fragmentsStacks = new Stack<>();

    /**
     * No Options are attached, so only pages that accept null options work. Passing CHAT_SINGLE or
     * CHAT_GROUP here makes onCreate finish at once.
     */
    public static void startList(Context context, PAGE page) {

        Intent intent = getRealIntent(context);
        intent.putExtra(EXTRA_GOTO_PAGE, page.ordinal());
        getRealContext(context).startActivity(intent);
    }

    public static void startChatDetail(Context context, String chatId, int businessType, ConversationType type) {
        ChatActivity.startChatPage(context, chatId, businessType, type, new Options());
    }

    public static void startChatDetailFromExtBus(Context context, String chatId, int businessType,
            ConversationType type, String extraJsonStr) {

        Options options = new Options();
        options.extraJsonStr = extraJsonStr;
        // Example: if supportAIMode(businessType) is true, configAgentMode becomes 1; otherwise it
        // becomes 2.
        options.configAgentMode = SupportAIBizConfig.supportAIMode(businessType) ? 1 : 2;
        ChatActivity.startChatPage(context, chatId, businessType, type, options);
    }

    /**
     * 构造打开聊天页面的Intent
     * @param context
     * @param chatId
     * @param businessType
     * @param type
     * @return
     */
    public static Intent BuildIntent(Context context, String chatId, int businessType, ConversationType type) {
        // Builds the same intent as startChatPage but with fresh Options holding only chatId and
        // bizType, and it does not launch it; the caller must start it.
        Intent intent = getRealIntent(context);

        Options options = new Options();
        options.chatId = chatId;
        options.bizType = businessType;
        intent.putExtra("chatOptions", options);
        intent.putExtra(EXTRA_GOTO_PAGE, type == ConversationType.CHAT ?
                PAGE.CHAT_SINGLE.ordinal() :
                PAGE.CHAT_GROUP.ordinal());
        return intent;
    }

    /**
     * 对外发起聊天接口
     * @param context
     * @param chatId
     * @param chatTitle
     * @param businessType
     * @param type
     */
    public static void startChatDetailFromCov(Context context, String chatId, String chatTitle, int businessType,
            ConversationType type, int imPlusJumpType) {

        Options options = new Options();
        options.chatTitle = chatTitle;
        options.imPlusJumpType = imPlusJumpType;
        options.configAgentMode = SupportAIBizConfig.supportAIMode(businessType) ? 1 : 2;

        // Jump type 5 always gets agent mode 2, whatever the support check said; for group
        // conversations onCreate routes type 5 to EBKReverseFragment.
        if (imPlusJumpType == 5) {
            options.configAgentMode = 2;
        }

        ChatActivity.startChatPage(context, chatId, businessType, type, options);
    }

    /**
     * IM+ 对外发起聊天接口-BU
     *
     * @param context
     * @param chatId
     * @param chatTitle
     * @param businessType
     * @param threadId
     * @param aiQAValue
     */
    public static void startChatDetailFromBU(Context context, String chatId, String chatTitle, int businessType,
            String threadId, String aiQAValue, String aiQAKey, String aiParamStr, boolean forceTrigger) {
        Options options = new Options();
        options.chatTitle = chatTitle;
        options.threadId = threadId;
        options.currentMode = forceTrigger ? 2 : 3;// 只是第一次进图state
        options.aiQAValue = aiQAValue;
        options.aiQAKey = aiQAKey;
        options.aiParamStr = aiParamStr;
        options.fromBU = true;
        options.configAgentMode = SupportAIBizConfig.supportAIMode(businessType) ? 1 : 2;
        // Always opened as a group conversation, so onCreate takes the CHAT_GROUP branch.
        // currentMode is 2 when forceTrigger is set and 3 otherwise.
        ChatActivity.startChatPage(context, chatId, businessType, ConversationType.GROUP_CHAT, options);
    }

    /**
     * 从Manager中发起沉浸式群聊
     *
     * @param context
     * @param chatId
     * @param businessType
     * @param options
     */
    public static void startCustomAIFromManager(Context context, String chatId, int businessType, Options options) {
        if (options == null) {
            options = new Options();
        }

        // A jump type is generated only when the caller left it at 0. The returned object replaces
        // options, so the fields launched below come from it.
        if (options.imPlusJumpType == 0) {
            options = IMPlusUtil.generateJumpType(businessType, options, Integer.MAX_VALUE);
        }

        ChatActivity.startChatPage(context, chatId, businessType, ConversationType.GROUP_CHAT, options);
    }

    public static void startChatDetailFromAIPage(Context context, String sessionId, int businessType, boolean forceJump) {
        Options options = new Options();
        // The return value is discarded, and the jump type read below is whatever this call left
        // in this options object. The chat opens through IMPlusManager rather than startChatPage,
        // with the session id used as the partner id.
        IMPlusUtil.generateJumpType(businessType, options, forceJump ? Integer.MAX_VALUE : 0);
        ChatListModel model = new ChatListModel();
        model.setPartnerId(sessionId);
        model.setConversationBizType(businessType);
        IMPlusManager.startChatForTransfer(context, model, options.imPlusJumpType, null);
    }

    /**
     * Shared launcher for the chat starters. Null options are replaced with defaults, and chatId
     * and bizType are always overwritten from the arguments. Any conversation type other than CHAT
     * opens the group page.
     */
    private static void startChatPage(Context context, String chatId, int businessType, ConversationType type,
            Options options) {

        Intent intent = getRealIntent(context);
        intent.putExtra(EXTRA_GOTO_PAGE,
                type == ConversationType.CHAT ? PAGE.CHAT_SINGLE.ordinal() : PAGE.CHAT_GROUP.ordinal());

        if (options == null) {
            options = new Options();
        }
        options.chatId = chatId;
        options.bizType = businessType;
        intent.putExtra("chatOptions", options);
        getRealContext(context).startActivity(intent);
    }

    private static Intent getRealIntent(Context context) {

        Intent intent;
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so a null
        // or non-Activity context gets the application context plus that flag. An Activity context
        // keeps the launch in its own task.
        if (context == null || !(context instanceof Activity)) {
            Context applicationContext = BaseContextUtil.getApplicationContext();
            intent = new Intent(applicationContext, ChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(context, ChatActivity.class);
        }
        return intent;
    }

    private static Context getRealContext(Context context) {

        // Pairs with getRealIntent: a null context launches from the application context, which
        // matches the NEW_TASK intent built for it.
        if (context == null) {
            return BaseContextUtil.getApplicationContext();
        } else {
            return context;
        }
    }

    public static void startSharePage(Context context, ChatShareModel chatShareModel) {
        // Uses the given context as it is. The share fields travel as four string extras that
        // onCreate rebuilds into a ChatShareModel.
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(EXTRA_GOTO_PAGE, PAGE.CHAT_SHARE_LIST.ordinal());
        intent.putExtra("im_share_title", chatShareModel.getTitle());
        intent.putExtra("im_share_content", chatShareModel.getMessage());
        intent.putExtra("im_share_image_url", chatShareModel.getImageUrl());
        intent.putExtra("im_share_webpage_url", chatShareModel.getWebpageUrl());
        context.startActivity(intent);
    }

    public static void startGroupSettingPage(Context context, String chatId) {
        Intent intent = getRealIntent(context);
        intent.putExtra(EXTRA_GOTO_PAGE, PAGE.CHAT_GROUP_SETTING.ordinal());
        Options options = new Options();
        options.chatId = chatId;
        intent.putExtra("chatOptions", options);
        getRealContext(context).startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // super runs first, so BaseActivity clears the loading screen and registers with the event
        // bus even when one of the early returns below is taken.
        super.onCreate(savedInstanceState);
        LogUtil.e("imkit activity create start");

        if (!ChatUserManager.isLogin()) {
            // When the user is not logged in, control passes to the login flow and no fragment is
            // added.
            ChatUserManager.jumpToLogin(this);
            return;
        }
        Intent intentData = getIntent();
        if (intentData == null) {
            return;
        }

        Options options = (Options) intentData.getSerializableExtra("chatOptions");
        // The ordinal must lie within PAGE.values(); a value outside that range throws
        // ArrayIndexOutOfBoundsException here.
        PAGE gotoPage = PAGE.values()[intentData.getIntExtra(EXTRA_GOTO_PAGE, 0)];

        // 如果是会话页面，数据不完备就进行拦截
        if ((gotoPage == PAGE.CHAT_GROUP || gotoPage == PAGE.CHAT_SINGLE) && options == null) {
            finish();
            return;
        }

        if (gotoPage == PAGE.UNKNOWN) {
            this.finish();
            return;
        }

        // update user info
        updateUserInfo();

        BasePresenterFragment fragment = null;

        // List and share pages may arrive without options, so these fall back to 0 and "". The
        // setting pages receive chatId "" only when their options are missing.
        int businessType = options != null ? options.bizType : 0;

        int imPlusJumpType = 0;
        imPlusJumpType = options != null ? options.imPlusJumpType : 0;
        String chatId = options != null ? options.chatId : "";

        switch (gotoPage) {
            case CHAT_LIST:
                if (!IMPlusUtil.isIMNewList()) {
                    fragment = new BizChatListFragmentV2(); // 当前列表第一期代码
                } else {
                    fragment = new BizChatListFragmentV3(); // 列表第二期代码
                }
                break;
                // 单聊
            case CHAT_SINGLE:
                // Business types other than 108, 5 and 114 fall through to BizSingleChatFragment.
                if (businessType == 108) {
                    fragment = CarSingleChatFragment.newInstance(options);
                } else if (businessType == 5) {
                    fragment = BnBSingleChatFragment.newInstance(options);
                } else if (businessType == 114) {

                    fragment = HotelSingleChatFragment.newInstance(options);
                } else {
                    fragment = BizSingleChatFragment.newInstance(options);
                }
                break;
                // 群聊
            case CHAT_GROUP:
                // The jump type is checked before the business type, so any positive value picks
                // an AI fragment regardless of bizType. For example, jump type 12 reaches the
                // final positive branch and gets CommonAIFragment. Only 0 or a negative jump type
                // reaches the 1409 and isBaseIMPlus checks, and types 4 and 8 share EBKAIFragment.
                if(imPlusJumpType == 1) {
                    fragment = FlightAIFragment.newInstance(options);
                } else if(imPlusJumpType == 2) {
                    fragment = HotelAIFragment.newInstance(options);
                } else if(imPlusJumpType == 3) {
                    fragment = CommonAIFragment.newInstance(options);
                } else if(imPlusJumpType == 4) {
                    fragment = EBKAIFragment.newInstance(options);
                } else if(imPlusJumpType == 5) {
                    fragment = EBKReverseFragment.newInstance(options);
                } else if(imPlusJumpType == 6) {
                    fragment = TrainAIFragment.newInstance(options);
                } else if(imPlusJumpType == 7) {
                    fragment = TourAIFragment.newInstance(options);
                } else if(imPlusJumpType == 8) {
                    fragment = EBKAIFragment.newInstance(options);
                } else if(imPlusJumpType == 9) {
                    fragment = SpecialBusAIFragment.newInstance(options);
                } else if(imPlusJumpType > 0) {
                    fragment = CommonAIFragment.newInstance(options);
                }else if(businessType == 1409) {
                    fragment = SpecialBusAIFragment.newInstance(options);
                }else if (IMPlusUtil.isBaseIMPlus(businessType)) {
                    fragment = CommonAIFragment.newInstance(options);
                } else {
                    fragment = BizGroupChatFragment.newInstance(options);
                }
                break;
                // 单聊设置
            case CHAT_SINGLE_SETTING:
                fragment = ChatSettingFragment.newInstance(chatId);
                break;
                // 群聊设置
            case CHAT_GROUP_SETTING:
                fragment = GroupChatSettingFragment.newInstance(chatId);
                break;
                // 分享列表
            case CHAT_SHARE_LIST:
                // Any of these extras may be null when missing; they are passed on unchecked.
                String shareTitle = intentData.getStringExtra("im_share_title");
                String shareMessage = intentData.getStringExtra("im_share_content");
                String shareImageUrl = intentData.getStringExtra("im_share_image_url");
                String shareWebpageUrl = intentData.getStringExtra("im_share_webpage_url");
                ChatShareModel chatShareModel = new ChatShareModel(shareTitle, shareMessage,
                        shareWebpageUrl, shareImageUrl);
                fragment = ShareListFragment.newInstance(null, ShareListFragment.ShareType.SHARE,
                        chatShareModel, null);
                break;
            default:
                break;
        }
        if (fragment == null) {// 跳转页面不一一枚举的情况就直接返回
            finish();
            return;
        }
        // currentFragment is not set here; it changes only through setCurrentFragment.
        addFragment(fragment);
        LogUtil.e("imkit activity create end");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.e("imkit activity resume end");
    }

    @Override
    public void setCurrentFragment(BaseFragment fragment) {
        // Registering the current fragment or one already stacked is ignored, which prevents
        // duplicates. Example: with A current, setting B gives stack [A] and current B; setting A
        // again is ignored.
        if (currentFragment == fragment || fragmentsStacks.contains(fragment)) {
            return;
        }
        if (currentFragment != null){
            fragmentsStacks.push(currentFragment);
        }
        currentFragment = fragment;
    }

    @Override
    public void removeCurrentFragment(BaseFragment fragment, boolean needRemoveFragment) {

        // An empty stack means only the visible fragment remains, so the whole activity finishes
        // instead of removing it. Example: with B current and stack [A], remove(B, true) makes A
        // current, empties the stack and detaches B; the next removal finishes the activity.
        if (fragmentsStacks.size() == 0) {
            finish();
        } else {
            if (currentFragment == fragment){ //移除currentFragment
                currentFragment = fragmentsStacks.isEmpty() ? null : fragmentsStacks.pop();
            }
            // With true, a fragment that is not current is also dropped from the stack and
            // detached from the fragment manager; with false only the current/stack bookkeeping
            // changes.
            if (needRemoveFragment) {
                fragmentsStacks.remove(fragment);
                FragmentExChangeManager.removeFragment(getSupportFragmentManager(), fragment);
            }
        }
    }

    public BaseFragment getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public void onBackPressed() {
        if (currentFragment == null) {
            super.onBackPressed();
        } else {
            // The fragment gets the first chance to handle the press; false means it declined, so
            // it is removed as the current fragment.
            if (!currentFragment.onBackPressed()) {
                removeCurrentFragment(currentFragment, true);
            }
        }
    }

    private void updateUserInfo() {
        ChatUserManager.updateLoginUserInfo();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        LogUtil.e("------onContextItemSelected");
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The volume keys adjust the chat audio player and return true, so super never sees them.
        // Back is routed through onBackPressed so that the fragment stack unwinds.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                CTChatPlayerManager.getInstance(this).raiseVolume();
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                CTChatPlayerManager.getInstance(this).lowerVolume();
                return true;
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return false;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only these three request codes are rebroadcast, and each event carries its code so
        // subscribers can match it to their own request. Other codes end after the super call.
        if (requestCode == 101
                || requestCode == 102
                || requestCode == 104) {

            ActionPermissionRequestEvent event = new ActionPermissionRequestEvent(requestCode);
            EventBusManager.post(event);
        }

    }

    /**
     * 要跳转到的页面类型
     */
    public enum PAGE {
        /**
         * Constants travel as ordinals, so their order is part of the intent format. UNKNOWN must
         * stay first because a missing extra reads as 0 and is rejected, and CHAT_PERSON_DETAIL
         * has no case in onCreate, so it ends in finish().
         */
        UNKNOWN, CHAT_LIST, // 列表页
        CHAT_SINGLE, // 单聊
        CHAT_GROUP, // 群聊
        CHAT_SINGLE_SETTING, // 单聊设置
        CHAT_GROUP_SETTING, // 群聊设置
        CHAT_SHARE_LIST, // 分享列表
        CHAT_PERSON_DETAIL,
    }

    public static class Options implements Serializable {
        /**
         * The whole object is serialized into the "chatOptions" extra, so any field type added
         * here must be serializable for Intent.putExtra to work. Each starter fills only a subset
         * of the fields.
         */
        public String chatId;
        public String chatTitle;
        public int bizType;
        public IMMessage chatMessage;
        public String chatFrom;
        public boolean bizTypeUnused;
        public int sessionMode = 0;
        /**
         * startChatDetailFromBU overrides this with 2 or 3; the other starters keep 2.
         */
        public int currentMode = 2;// 只是第一次进图state
        public int configChatMode = 1;
        /**
         * The starters set 1 when SupportAIBizConfig.supportAIMode(bizType) is true and 2
         * otherwise. Only startChatDetailFromCov with jump type 5 forces 2.
         */
        public int configAgentMode = 1;
        public String sceneCode;
        public int messageCountFirstGet = 20;// 从后端拉取最近的20条
        public String lastMsgIdInDB = "";// 最近的一条本地数据消息id
        public String aiSessionId;
        public String threadId;// 公共AI多线程threadId
        public String aiQAKey;
        public String aiQAValue;
        public String extraJsonStr;
        public String aiParamStr;
        public String aiOrderStr;
        public String aiImgInfoStr;
        public boolean aiQASpecial;
        public boolean fromBU;
        public String sessionScene;
        /**
         * 0 means unset: startCustomAIFromManager generates a jump type only in that case, and for
         * group pages onCreate lets any positive value pick an AI fragment before the business
         * type is considered.
         */
        public int imPlusJumpType;// IMplus跳转类型
        public boolean needShowAgentTransmitButton;
        public int aiUserLevel;// 用户级别
        public boolean fromPush;// 从push进入
        public String originToken;
        public String preSale;
        public String homeUrl;
        public String shopUrl;
        public JSONObject preCardInfo;
        public String thirdPartyToken;
        public String bu;
        public String fromPageCode;
        public String callAgentParams;
        public BU respBU;
        public List<Member> members;
    }
}
