/*
 * Flight version of the AI chat fragment. It maps bizType to a business code, shows the order
 * chooser, and fetches orders and input menus from the flight module through Bus calls. Choosing
 * another order first defers to the base class. Only when the base class returns false does it ask
 * the bus for orders, parse them with the current order id, log the popup, and show the orders in
 * the pop window on the UI thread. Input action menus are refreshed by a second bus call keyed by
 * the current order id.
 */
package ctrip.android.imkit.ai;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;

import ctrip.android.bus.Bus;
import ctrip.android.bus.BusObject;
import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.utils.CustomAIModelUtil;
import ctrip.android.imkit.widget.chat.ChatMessageInputBar;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

import java.util.List;

public class FlightAIFragment extends BaseAIFragment {

    protected String customAI_chooseOtherOrderBus;
    protected String customAI_actionMenuUpdateBus;
    protected Object[] customAI_busCallParam;

    public static FlightAIFragment newInstance(ChatActivity.Options options) {
        FlightAIFragment chatFragment = new FlightAIFragment();
        chatFragment.setArguments(options);
        return chatFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1335 maps to "FLIT" and 1325 to "FLT"; any other bizType leaves customAI_BU as the base
        // class set it.
        if (bizType == 1335) {
            customAI_BU = "FLIT";
        } else if (bizType == 1325) {
            customAI_BU = "FLT";
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order chooser is shown only for the Default_Order title layout.
        if(customTitleLayout() == TitleLayout.Default_Order){
            chooseOrder.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean chooseOtherOrder() {
        // The bus lookup runs only when the base class did not handle the request; this override
        // returns true in both cases.
        if (!super.chooseOtherOrder()) {
            customAI_chooseOtherOrderBus = "flight/opChooseOrder";
            customAI_busCallParam = new Object[]{customAI_OrderId};
            // sbuType is "I" for bizType 1335 and "N" otherwise, and it is the only argument
            // passed to the bus call.
            String sbuType = "N";
            if (bizType == 1335) {
                sbuType = "I";
            }
            refreshLoadingDialog(true);
            Bus.asyncCallData(getContext(), customAI_chooseOtherOrderBus, new BusObject.AsyncCallResultListener() {
                @Override
                public void asyncCallResult(String eventName, Object... result) {
                    // The loading dialog opened before the call is closed first on every result
                    // path.
                    refreshLoadingDialog(false);
                    if (result != null && result[0] instanceof String) {
                        // Parses the string result into order models, passing customAI_OrderId
                        // along.
                        final List orders = CustomAIModelUtil.json2NetStartOrderModelList((String) result[0], customAI_OrderId);
                        logOrderPop(true, orders != null ? orders.size() : 0, null, -1);
                        if (orders != null && orders.size() > 0) {
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPopWindow.setChatStatus(currentChatStatus(), "orderChoose");
                                    mPopWindow.showOrders(orders, chatMessageInputBar, generateChatId());
                                }
                            });
                            // Returns after showing orders; a non-string result, a null list or an
                            // empty list falls through to the no-more-orders toast.
                            return;
                        }
                    }
                    ChatCommonUtil.showToast(R.string.key_common_popup_tip_no_more_order);
                }
            }, new Object[]{sbuType});
        }

        return true;
    }

    @Override
    protected void updateInputActionMenus() {
        // The bus path and order-id parameter are set on each call, so the non-empty check below
        // always passes.
        customAI_actionMenuUpdateBus = "flight/showMenu";
        customAI_busCallParam = new Object[]{customAI_OrderId};
        if (!TextUtils.isEmpty(customAI_actionMenuUpdateBus)) {
            Bus.asyncCallData(getContext(), customAI_actionMenuUpdateBus, new BusObject.AsyncCallResultListener() {
                @Override
                public void asyncCallResult(String eventName, Object... result) {
                    if (result != null && result[0] instanceof String) {
                        // Only a string first result updates the menus; anything else is ignored
                        // without feedback.
                        chatMessageInputBar.updateActionMenus((String) result[0], actionModel);
                    }
                }
            }, customAI_busCallParam);
        }
    }

    @Override
    protected void generateInputOptions() {
        super.generateInputOptions();
        if (inputOptions != null) {
            // Makes the input bar show both menu and text input once the base class has built the
            // options.
            inputOptions.inputState = ChatMessageInputBar.InputState.MENU_AND_INPUT;
        }
    }

    @Override
    protected String generatePageCode() {
        return "implus_service_flight";
    }
}
