/*
 * Shows a card for a custom message whose JSON content carries an "ext" object with a title,
 * description, image, price and detail link. The image, title and description are bound to views.
 * Tapping the send view logs a click and posts a BNBCardMessageClickEvent on the UI thread with
 * all five values, so the price and link reach only that event.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.BNBCardMessageClickEvent;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.kit.widget.IMTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatBnBUICardHolder extends BaseChatNoticeMessageHolder<IMCustomMessage> {


    private ImageView ivImg;
    private IMTextView tvTitle;
    private IMTextView tvDescription;
    private IMTextView tvSend;


    public ChatBnBUICardHolder(Context context) {
        // The base notice holder inflates this card layout, and the four views are looked up from
        // it.
        super(context, R.layout.imkit_chat_item_bnb_card);

        ivImg=(ImageView)itemView.findViewById(R.id.card_img);
        tvTitle=(IMTextView) itemView.findViewById(R.id.card_title);
        tvDescription=(IMTextView)itemView.findViewById(R.id.card_description);
        tvSend=(IMTextView)itemView.findViewById(R.id.card_send);
    }


    @Override
    public void setData(ImkitChatMessage iMMessage, IMCustomMessage message) {
        super.setData(iMMessage, message);

        // With a null message, nothing is rebound, so the views keep whatever an earlier bind set.
        if(message==null){
            return;
        }
        try {
            JSONObject json = new JSONObject(message.getContent());
            // optJSONObject gives null when "ext" is missing or not an object, and in that case
            // the views are left untouched.
            JSONObject ext=json.optJSONObject("ext");
            if(ext!=null){
               // optString returns an empty string for a missing key, so an absent field shows as
               // blank text rather than failing.
               final String cardTitle=ext.optString("cardTitle");
                final String cardDescription=ext.optString("cardDescription");
                final String cardImg=ext.optString("cardImg");
                final String cardPrice=ext.optString("cardPrice");

                IMImageLoaderUtil.displayCommonImg(cardImg, ivImg);
                tvTitle.setText(cardTitle);
                tvDescription.setText(cardDescription);
                final String cardDetailUrl=ext.optString("cardDetailUrl");
                tvSend.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IMActionLogUtil.logCode("im_click_bnb_room");
                        EventBusManager.postOnUiThread(new BNBCardMessageClickEvent(true,cardTitle,cardDescription,cardImg,cardDetailUrl,cardPrice));
                    }
                });
            }

        } catch (JSONException e) {
            // Content that is not valid JSON lands here: the stack trace is printed and the views
            // keep their earlier values.
            e.printStackTrace();
        }
    }
}
