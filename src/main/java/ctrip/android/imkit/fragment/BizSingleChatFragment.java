/*
 * Single chat page for business conversations, built from chat options. The VoIP, order and
 * file-send entries are each enabled only when IMSDKConfig reports the main app, and the page
 * reports itself as a base business chat page.
 */
package ctrip.android.imkit.fragment;

import android.os.Bundle;

import androidx.annotation.Nullable;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imlib.sdk.config.IMSDKConfig;

public class BizSingleChatFragment extends SingleChatFragment {

    public static BizSingleChatFragment newInstance(ChatActivity.Options chatOptions){
        BizSingleChatFragment fragment = new BizSingleChatFragment();
        fragment.setArguments(chatOptions);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Adds nothing beyond the parent's setup.
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    protected boolean needVoIPEntrance() {
        return IMSDKConfig.isMainApp();
    }

    @Override
    protected boolean needOrderEntrance() {
        return IMSDKConfig.isMainApp();
    }

    @Override
    protected boolean needFileSendEntrance() {
        return IMSDKConfig.isMainApp();
    }

    @Override
    public boolean isBaseBizChatPage() {
        return true;
    }
}
