/*
 * Configures the AI chat fragment for tour chats. It installs a default menu model with an
 * order-list path before base creation, merges each order's passJson into the AI token before the
 * base parses that order, and uses a bar that shows both a menu and an input field.
 */
package ctrip.android.imkit.ai;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import ctrip.android.imbridge.model.selfmenu.MenuDescModel;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.viewmodel.events.ActionOrderChangeEvent;
import ctrip.android.imkit.widget.chat.ChatMessageInputBar;
import ctrip.android.imlib.sdk.implus.ai.AIOrderInfo;

public class TourAIFragment extends BaseAIFragment {

    public static TourAIFragment newInstance(ChatActivity.Options options) {
        TourAIFragment f = new TourAIFragment();
        f.setArguments(options);
        return f;
    }

    @Override
    protected void parseOrder(ActionOrderChangeEvent event, AIOrderInfo orderDetailInfo) {
        if (orderDetailInfo != null) {
            // The token is updated before the base parse runs; a null order skips the update but
            // still reaches the base.
            updateAIToken(customAI_AIToken, orderDetailInfo.passJson);
        }
        super.parseOrder(event, orderDetailInfo);
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the model is already in place during the base
        // creation step.
        defaultModel = new MenuDescModel();
        defaultModel.chooseOrder = "/15529/json/getUserOrderList";
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void generateInputOptions() {
        super.generateInputOptions();
        if (inputOptions != null) inputOptions.inputState = ChatMessageInputBar.InputState.MENU_AND_INPUT;
    }

    @Override
    protected String generatePageCode() {
        // Falls back to "tour" when customAI_BU is empty, for example "implus_service_tour_"
        // followed by bizType.
        return "implus_service_" + (TextUtils.isEmpty(customAI_BU) ? "tour" : customAI_BU) + "_" + bizType;
    }

}
