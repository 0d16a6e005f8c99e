/*
 * Shows a setting card: an image, a title, a description, and one button per btnList entry from
 * the message's ext object. A button whose action is "1" is primary. Clicking any button posts an
 * ActionEBKSettingEvent with SWITCH_OPEN for primary or SWITCH_CLOSE otherwise, then greys out all
 * the buttons. The disabled state is stored on the message as currentHolderStatus (0 active, 1
 * disabled). When the same message is bound again, setData reads it back and applies it to the
 * rebuilt buttons.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.ActionEBKSettingEvent;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.kit.utils.ColorUtil;
import ctrip.android.kit.widget.IMTextView;

public class ChatEBKSettingCardHolder extends BaseChatNoticeMessageHolder<IMCustomMessage> {

    private Context context;
    private ImageView ivImg;
    private IMTextView tvTitle;
    private IMTextView tvDesc;
    private LinearLayout llActions;
    /**
     * Used for the partner id in the click event and to hold currentHolderStatus. Only setData
     * sets it, so the buttons and enableButton depend on a prior bind.
     */
    private ImkitChatMessage mIMMessage;

    private JSONObject contentJson;

    public ChatEBKSettingCardHolder(Context context) {
        super(context, R.layout.imkit_chat_item_ebk_setting_card);
        this.context = context;
        ivImg = (ImageView) itemView.findViewById(R.id.ebk_setting_img);
        tvTitle = (IMTextView) itemView.findViewById(R.id.ebk_setting_title);
        tvDesc = (IMTextView) itemView
                .findViewById(R.id.ebk_setting_desc);
        llActions = (LinearLayout) itemView.findViewById(R.id.ebk_setting_action);
    }

    @Override
    public void setData(ImkitChatMessage imMessage,
                        IMCustomMessage content) {
        super.setData(imMessage, content);
        mIMMessage = imMessage;
        contentJson = JSONObject.parseObject(content.getContent());
        if (contentJson == null) {
            return;
        }
        JSONObject obj = contentJson.getJSONObject("ext");
        if (obj == null) {
            return;
        }

        if (ivImg != null) {
            String imgUrl = obj.getString("imgUrl");
            // An empty URL skips the load, so the view keeps whatever it last showed.
            if (!TextUtils.isEmpty(imgUrl)) {

                IMImageLoaderUtil.displayImage(imgUrl, ivImg,
                        R.drawable.imkit_chat_coupon_img);
            }
        }

        String title = obj.getString("title");
        String desc = obj.getString("desc");

        if (tvTitle != null) {
            tvTitle.setText(title);
        }
        if (tvDesc != null) {
            tvDesc.setText(desc);
        }
        // 按钮区域.
        JSONArray jsonArray = obj.getJSONArray("btnList");
        // When the list is missing, the row is hidden but its old children are not removed.
        // enableButton below still walks them.
        if (jsonArray == null || jsonArray.size() <= 0) {
            llActions.setVisibility(View.GONE);
        } else {
            llActions.setVisibility(View.VISIBLE);
            llActions.removeAllViews();
            int size = jsonArray.size();
            for (int i = 0; i < size; i++) {
                JSONObject btn = jsonArray.getJSONObject(i);
                IMTextView imTextView = createActionButton(btn, size);
                if (imTextView != null) {
                    llActions.addView(imTextView);
                }
            }
        }

        // A status of 0 means the card has not been answered. Any other value greys the buttons.
        boolean enabled = mIMMessage.currentHolderStatus == 0;
        enableButton(enabled);

    }


    private IMTextView createActionButton(JSONObject obj, int size) {
        if (obj == null) {
            return null;
        }
        int width = DensityUtils.dp2px(context, 90);
        if (size <= 2) {
            width = DensityUtils.dp2px(context, 115);
        }
        String actionBtnText = obj.getString("title");
        // The primary action gets white text on the solid background. Every other action gets blue
        // text on the stroke background.
        final boolean isPrimary = "1".equals(obj.getString("action"));
        IMTextView textView = new IMTextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        if (isPrimary) {
            textView.setTextColor(context.getResources().getColor(R.color.chat_color_ffffff));
            textView.setBackgroundResource(R.drawable.imkit_new_common_button_solid);
        } else {
            textView.setTextColor(context.getResources().getColor(R.color.imkit_new_msg_main_blue));
            textView.setBackgroundResource(R.drawable.imkit_new_common_button_stroke);
        }
        textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
                DensityUtils.dp2px(context, 27));
        int hm = DensityUtils.dp2px(context, 8);
        lp.setMargins(hm, 0, hm, 0);
        textView.setLayoutParams(lp);
        textView.setText(actionBtnText);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The event is posted before the buttons are disabled. The message's status then
                // becomes 1, so a rebind shows them greyed.
                EventBusManager.post(new ActionEBKSettingEvent(mIMMessage.getPartnerJId(), isPrimary ? ActionEBKSettingEvent.Action.SWITCH_OPEN : ActionEBKSettingEvent.Action.SWITCH_CLOSE));
                enableButton(false);
            }
        });
        return textView;
    }


    /**
     * Returns at once when enabled is true, so this only ever disables. It then stores status 1
     * and sets each button to disabled with the sub-description colour.
     */
    private void enableButton(boolean enabled) {
        if (enabled) {
            return;
        }

        mIMMessage.currentHolderStatus = enabled ? 0 : 1;
        if (llActions != null && llActions.getChildCount() > 0) {
            for (int i = 0; i < llActions.getChildCount(); i++) {
                View view = llActions.getChildAt(i);
                // Only IMTextView children are changed; any other child views are skipped.
                if (view != null && view instanceof IMTextView) {
                    IMTextView imTextView = (IMTextView) view;
                    imTextView.setEnabled(enabled);
                    imTextView.setTextColor(enabled ? 0xFF287DFA : ColorUtil.getColor2(R.color.imkit_new_sub_desc_text));
                }
            }
        }
    }
}
