/*
 * Specializes the AI chat fragment for special bus chats. It inflates an order card from a
 * ViewStub and, whenever an order JSON is parsed, fills the card with the departure and arrival
 * addresses and a button that dials the driver. When the chat mode is 7, whether it comes from the
 * options at start or from a later status callback, tripFinished disables the input bar. While the
 * bar is disabled, agent-call events for this chat show a toast instead of reaching the base
 * handler. Order-change tips are never sent, and the base order check runs only while the mode is
 * not 7.
 */
package ctrip.android.imkit.ai;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.ChatActivity;
import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.events.ActionCallCtripAgent;
import ctrip.android.imlib.sdk.implus.ai.CheckStatusAPI;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import org.greenrobot.eventbus.Subscribe;

public class SpecialBusAIFragment extends BaseAIFragment {
    
    private IMTextView orderTitleTextView;
    private IMTextView orderStartTextView;
    private IMTextView orderEndTextView;
    private ImageView callImageView;
    /**
     * Inflated order card; it stays null when the layout has no chat_bus_order stub, and in that
     * case the four child views are never looked up either.
     */
    private View orderInfoView;
    
    
    /**
     * The options are handed over through setArguments before the fragment is attached, so
     * lifecycle callbacks can read them later.
     */
    public static SpecialBusAIFragment newInstance(ChatActivity.Options options) {
        SpecialBusAIFragment f = new SpecialBusAIFragment();
        f.setArguments(options);
        return f;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base builds the view first, so the order stub exists in the tree before it is
        // inflated.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        createSpecialBusOrderInfo(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A chat that opens already in mode 7 is locked at once; a later switch to mode 7 arrives
        // through onChatStatusCallBack and reaches the same path.
        if(chatOptions != null && chatOptions.currentMode == 7) {
            tripFinished();
        }
    }

    private void createSpecialBusOrderInfo(View root) {
        ViewStub stub = root.findViewById(R.id.chat_bus_order);
        if (stub != null) {
            // ViewStub.inflate replaces the stub in its parent, so the child views are searched
            // from root after inflation, and a second call finds no stub.
            orderInfoView = stub.inflate();
            callImageView = root.findViewById(R.id.img_call);
            orderTitleTextView = root.findViewById(R.id.tv_order_title);
            orderStartTextView = root.findViewById(R.id.tv_order_start);
            orderEndTextView = root.findViewById(R.id.tv_order_end);
        }
    }

    @Override
    protected void setChatRobotMode(boolean lastModeIsRobot, boolean currentModeIsRobot, String robotType) {
        super.setChatRobotMode(lastModeIsRobot, currentModeIsRobot, robotType);
        // After every mode change, a disabled bar gets the same finished tip that tripFinished
        // sets.
        if (chatMessageInputBar != null && !chatMessageInputBar.isEnabled()) {
            chatMessageInputBar.setInputTip(StringResUtil.getString2(R.string.imkit_ai_bus_schedule_finished));
        }
    }

    @Override
    protected TitleLayout customTitleLayout() {
        return TitleLayout.Default;
    }

    @Override
    protected void parseOrder(JSONObject jsonObj) {
        super.parseOrder(jsonObj);
        // Example: ext {departaddress "A", arriveaddress "B", drivermobile ""} with a non-empty
        // title shows the card with A and B and hides the call button.
        JSONObject ext = jsonObj.getJSONObject("ext");
        // The title is set even when ext is missing; a null ext leaves the card's visibility as it
        // was.
        orderTitleTextView.setText(customAI_OrderTitle);
        if (ext != null) {
            String arriveaddress = ext.getString("arriveaddress");
            String departaddress = ext.getString("departaddress");
            final String driverMobile = ext.getString("drivermobile");
            // All three of title, arrival and departure must be non-empty; if any is empty, the
            // card is hidden.
            if ((!TextUtils.isEmpty(customAI_OrderTitle)) && (!TextUtils.isEmpty((arriveaddress))) && (!TextUtils.isEmpty((departaddress)))) {
                orderEndTextView.setText(arriveaddress);
                orderStartTextView.setText(departaddress);
                if(orderInfoView != null) {
                    orderInfoView.setVisibility(View.VISIBLE);
                }
                if(TextUtils.isEmpty(driverMobile)) {
                    callImageView.setVisibility(View.GONE);
                } else {
                    callImageView.setVisibility(View.VISIBLE);
                    // The listener captures this parse's driverMobile, and each new parse replaces
                    // it.
                    callImageView.setOnClickListener((new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Utils.doCallWithoutPermissionReq(v.getContext(), driverMobile);
                        }
                    }));
                }
            } else {
                if(orderInfoView != null) {
                    orderInfoView.setVisibility(View.GONE);
                }
            }
        }
    }

    private void tripFinished() {
        // The isEnabled check makes this run once: a second call finds the bar disabled and hides
        // nothing more.
        if (chatMessageInputBar != null && chatMessageInputBar.isEnabled()) {
            chatMessageInputBar.setInputTip(StringResUtil.getString2(R.string.imkit_ai_bus_schedule_finished));
            chatMessageInputBar.setEnabled(false);
            if (callImageView != null) {
                callImageView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void setupSubClassChatOptions(ChatActivity.Options options) {
        super.setupSubClassChatOptions(options);
        // Runs after the base setup, passing bizType and the channel description to the phrase
        // feature.
        chatMessageInputBar.enablePhrase(bizType, getChannelDesc());
    }
    
    @Override
    protected void generateInputOptions() {
        super.generateInputOptions();
        // Turns off the gift entry for this chat type.
        if (inputOptions != null) inputOptions.needGift = false;
    }

    @Override
    protected boolean needCloseBTN() {
        return false;
    }
    
    @Override
    public void onChatStatusCallBack(CheckStatusAPI.CheckChatStatusResponse response) {
        super.onChatStatusCallBack(response);
        // A null response leaves the state unchanged.
        if (response != null && response.mode == 7) {
            tripFinished();
        }
    }
    
    @Override
    @Subscribe
    public void onEvent(ActionCallCtripAgent event) {
        // A null bar counts as enabled, so the event goes to the base handler. When the bar is
        // disabled, only events whose chatId matches this chat (ignoring case) get the toast, and
        // all others are dropped.
        if (chatMessageInputBar == null ? true : chatMessageInputBar.isEnabled()) {
            super.onEvent(event);
        } else if (event != null && StringUtil.equalsIgnoreCase(event.chatId, generateChatId())) {
            ChatCommonUtil.showToast(R.string.imkit_ai_bus_schedule_finished_with_no_service);
        }
    }
    
    @Override
    protected void sendOrderChangeTipMsg(String imgPath, String orderTitle) {
        // 不发送切单提示消息
    }
    
    @Override
    protected void checkSameOrderAndSendMsg() {
        // 行程已结束状态不需要发送切单消息
        if(chatOptions != null && chatOptions.currentMode != 7) {
            // A null chatOptions also skips the base call.
            super.checkSameOrderAndSendMsg();
        }
    }

    @Override
    protected String generatePageCode() {
        // Example: an empty customAI_BU with bizType 5 gives "implus_service_car_5".
        return "implus_service_" + (TextUtils.isEmpty(customAI_BU) ? "car" : customAI_BU) + "_" + bizType;
    }
}
