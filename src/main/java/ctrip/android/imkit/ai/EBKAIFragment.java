/*
 * A chat fragment that adds a product-detail entry, and in some cases a settings page, to
 * EBKBaseFragment. The detail URL comes from the option's shopUrl. It is copied into
 * prodDetailRootPath only when the action-menu result arrives, so until then
 * needProdDetailEntrance is false and generateDetailUrl returns null. The action-menu callback
 * also stores the menu model. It then either updates the input bar's action menus or records the
 * quick-input FAQ URL, depending on isIMPlusFAQ_B.
 */
package ctrip.android.imkit.ai;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import ctrip.android.imbridge.callback.CTIMPlusSelfHelpCallback;
import ctrip.android.imbridge.model.ErrorCode;
import ctrip.android.imbridge.model.selfmenu.MenuDescModel;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.fragment.EBKSettingFragment;
import ctrip.android.imlib.sdk.implus.ai.FakeDataUtil;
import ctrip.android.imlib.sdk.utils.APPUtil;

public class EBKAIFragment extends EBKBaseFragment {

    /**
     * Starts empty, so a missing option leaves the detail entry hidden. It is overwritten by
     * shopUrl, which may itself be null.
     */
    protected String commonDetailRootPath = "";
    protected String prodDetailRootPath;
    public static EBKAIFragment newInstance(ChatActivity.Options option){
        EBKAIFragment imkitChatFragment =  new EBKAIFragment();
        imkitChatFragment.setArguments(option);
        return imkitChatFragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the click target is set here; prodDetail's visibility is not changed. It becomes
        // visible in the action-menu callback when a root path exists.
        if (isHotelEBK() || needProdDetailEntrance() || FakeDataUtil.canGoTestCode()){
            prodDetail.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    ChatH5Util.openUrl(getContext(),generateDetailUrl(),null);
                }
            });
        }

        // The settings entry appears only for hotel EBK chats outside the IBU app.
        if (! APPUtil.isIBUAPP() && isHotelEBK()){
            ebkSetting.setVisibility(View.VISIBLE);
            ebkSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEBKSettingPage();
                }
            });
        }

    }

    @Override
    protected void openEBKSettingPage() {
        String url = generateDetailUrl();
        // Passes the detail URL, the current title text and the conversation avatar. An empty
        // string stands in for the avatar when no conversation info is loaded.
        EBKSettingFragment ebkSettingFragment = EBKSettingFragment.newInstance(chatId,url, tvTitle.getText().toString(),conversationInfo != null ? conversationInfo.getAvatarUrl(): "",bizType,customAI_SupplierId);
        ebkSettingFragment.setPresenter(mPresenter);
        addFragment(ebkSettingFragment);
    }

    @Override
    protected void setupSubClassChatOptions(ChatActivity.Options option){
        super.setupSubClassChatOptions(option);
        if (option != null){
            commonDetailRootPath = option.shopUrl;
        }
        // Sets the inherited stayInQOnEntranceStatus to false whether or not an option was given.
        stayInQOnEntranceStatus = false;
    }

    protected  boolean needProdDetailEntrance() {
        return !TextUtils.isEmpty(prodDetailRootPath);
    }


    @Override
    protected void asyncUpdateActionMenu(){
        getActionMenuDesc(new CTIMPlusSelfHelpCallback() {
            @Override
            public void onResult(ErrorCode errorCode, Object result) {
                handleActionMenuResult(errorCode, (MenuDescModel) result);
            }

            private void handleActionMenuResult(ErrorCode errorCode, MenuDescModel model) {
                actionModel = model;
                // Outside the FAQ_B case, only hotel EBK chats get action menus, and a null model
                // hides the menu. In the FAQ_B case only the FAQ soaUrl is kept, and only when
                // every link on that path is non-null.
                if (!isIMPlusFAQ_B()){
                    if (isHotelEBK()) {
                        if (actionModel != null) {
                            chatMessageInputBar.updateActionMenus(actionModel, checkAutoShowOrderAction, customAI_BU, mPresenter);
                        } else {
                            chatMessageInputBar.hideActionMenu();
                        }
                    }
                } else {
                    if (actionModel != null && actionModel.menuInfo != null && actionModel.menuInfo.faqInfo != null){
                        quickInputFAQUrl = actionModel.menuInfo.faqInfo.soaUrl;
                    }
                }
                // The path is copied here, after the menu response, and this is what makes the
                // detail entry appear and what generateDetailUrl returns.
                prodDetailRootPath = commonDetailRootPath;
                if (! TextUtils.isEmpty(prodDetailRootPath)) {
                    prodDetail.setVisibility(View.VISIBLE);
                    prodDetail.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            ChatH5Util.openUrl(EBKAIFragment.this.getContext(),generateDetailUrl(),null);
                        }
                    });
                }
            }
        });
    }

    protected String generateDetailUrl() {
        return prodDetailRootPath;
    }
}
