/*
 * A chat fragment for a general AI service that changes two things in BaseAIFragment: the input
 * bar starts in menu-and-input mode, and the page code names the business unit.
 */
package ctrip.android.imkit.ai;

import android.text.TextUtils;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.widget.chat.ChatMessageInputBar;

public class CommonAIFragment extends BaseAIFragment {

    public static CommonAIFragment newInstance(ChatActivity.Options option){
        CommonAIFragment imkitChatFragment =  new CommonAIFragment();
        imkitChatFragment.setArguments(option);
        return imkitChatFragment;
    }

    @Override
    protected void generateInputOptions() {
        super.generateInputOptions();
        if (inputOptions != null){
            inputOptions.inputState = ChatMessageInputBar.InputState.MENU_AND_INPUT;
        }
    }

    @Override
    protected String generatePageCode() {
        // An empty customAI_BU becomes "common"; for example, bizType 3 with no BU gives
        // "implus_service_common_3".
        return "implus_service_"+(TextUtils.isEmpty(customAI_BU)? "common": customAI_BU) +"_"+bizType;
    }
}
