/*
 * Hotel version of the AI chat fragment: after base creation it sets the business code and the
 * order action bus path, and its input bar shows menus with text input.
 */
package ctrip.android.imkit.ai;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.widget.chat.ChatMessageInputBar;

public class HotelAIFragment extends BaseAIFragment {

    public static HotelAIFragment newInstance(ChatActivity.Options options) {
        HotelAIFragment chatFragment = new HotelAIFragment();
        chatFragment.setArguments(options);
        return chatFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1339 and 1340 map to "rental" and 1341 to "HTL"; other values keep the base class value.
        if (bizType == 1339
                || bizType == 1340) {
            customAI_BU = "rental";
        } else if (bizType == 1341) {
            customAI_BU = "HTL";
        }
        orderActionBusUrl = "hotel_order/action_order";
    }

    @Override
    protected void generateInputOptions() {
        super.generateInputOptions();
        if (inputOptions != null) {
            inputOptions.inputState = ChatMessageInputBar.InputState.MENU_AND_INPUT;
        }
    }

    @Override
    protected String generatePageCode() {
        // bizType 1341 gives "implus_service_HTL_1341"; an empty customAI_BU uses "hotel" in its
        // place.
        return "implus_service_" + (TextUtils.isEmpty(customAI_BU) ? "hotel" : customAI_BU) + "_" + bizType;
    }
}
