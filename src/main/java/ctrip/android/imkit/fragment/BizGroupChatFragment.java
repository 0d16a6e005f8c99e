/*
 * Group chat page for business conversations. It is created from chat options, reports itself as a
 * base business chat page and shows the file-send entry only in the main app.
 */
package ctrip.android.imkit.fragment;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imlib.sdk.config.IMSDKConfig;

public class BizGroupChatFragment extends GroupChatFragment {

    public static BizGroupChatFragment newInstance(ChatActivity.Options chatOptions) {
        BizGroupChatFragment fragment = new BizGroupChatFragment();
        fragment.setArguments(chatOptions);
        return fragment;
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
