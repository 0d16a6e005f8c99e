/*
 * Renders an agent-busy notice card from a custom message whose JSON content holds an action code,
 * a title and an "ext" object. For the code CBZ11 it fills one description line, in which an
 * optional highlighted substring becomes a clickable span. For CBZ23 and CBZ0011 it rebuilds a row
 * of text buttons from ext.actionList. Every tap goes through actionClick, which picks on the
 * action string: post an event-bus event, place a phone call, open a URL or confirm an agent
 * change. A show trace is logged once per message, and click codes are logged off the UI thread.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.android.flexbox.FlexboxLayout;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.viewmodel.events.ActionAIRecHotel;
import ctrip.android.imkit.viewmodel.events.ActionCallCtripAgent;
import ctrip.android.imkit.viewmodel.events.ActionIMChangeAgentEvent;
import ctrip.android.imkit.widget.ChatClickableSpan;
import ctrip.android.imkit.widget.IMKitFlexBoxLayout;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.IMDialogHelper;
import ctrip.android.kit.utils.StringResUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.HashMap;
import java.util.Map;

public class ChatUserAgentBusyHolder extends BaseChatNoticeMessageHolder<IMCustomMessage> {

  private IMKitFlexBoxLayout actionsBoxLayout;

  private IMTextView waitingTitle;

  private IMTextView waitingDesc;

  private ImageView status;

  /**
   * Width in pixels of one divider. It is used in the width-sharing formula in setMoreActionDid
   * and as the width of the line built by createDivider.
   */
  private int dividerWidth = 1;

  private Context mContext;

  /**
   * Recomputed as 6dp on every bind, before setMoreActionDid and createActionItemView read it as
   * spacing between action items.
   */
  private int dividerMargin;

  /**
   * Screen width minus 100dp, recomputed on every bind; it is the total width that the action
   * items share.
   */
  private int layoutW;

  public ChatUserAgentBusyHolder(Context context) {
    super(context, R.layout.imkit_chat_item_ebk_agent_busy);
    this.actionsBoxLayout = (IMKitFlexBoxLayout) itemView.findViewById(R.id.fl_wait_actions);
    this.waitingTitle = (IMTextView) itemView.findViewById(R.id.wait_title);
    this.waitingDesc = (IMTextView) itemView.findViewById(R.id.wait_desc);
    this.status = (ImageView) itemView.findViewById(R.id.wait_img);
    mContext = context;
  }

  @Override
  public void setData(ImkitChatMessage imMessage, IMCustomMessage imCustomMessage) {
    super.setData(imMessage, imCustomMessage);

    // These two fields must be set before the content is parsed, because the action-list branch
    // below reads them when it sizes the buttons.
    dividerMargin = DensityUtils.dp2px(mContext, 6);
    layoutW = DensityUtils.getScreenWidth() - DensityUtils.dp2px(mContext, 100);
    // The view records shown cards by message id and local id, so scrolling back to a recycled row
    // does not log the show trace a second time. The check runs before parsing, so a card whose
    // content fails to parse is still logged.
    if (!presenter.getView().isEBKCardMsgShown(imMessage.getMessageId(), imMessage.getLocalId())) {
      presenter.getView().markEBKCardMsgShown(imMessage.getMessageId(), imMessage.getLocalId());
      logCard(true, "o_implus_didCard_show", imMessage);
    }

    JSONObject object = JSONObject.parseObject(imCustomMessage.getContent());
    // On a null parse result nothing is rebound, so the recycled views keep the text of whatever
    // message they showed before.
    if (object == null) {
      return;
    }

    String action = object.getString("action");
    JSONObject ext = object.getJSONObject("ext");
    String title = object.getString("title");

    // The ext title wins over the top-level title. When both are empty the title view is left as
    // it was.
    if (ext != null) {
      String extTitle = ext.getString("title");
      if (!TextUtils.isEmpty(extTitle)) {
        waitingTitle.setText(extTitle);
      } else if (!TextUtils.isEmpty(title)) {
        waitingTitle.setText(title);
      }
      // 只有一个desc情况
      if (TextUtils.equals(action, "CBZ11")) {
        waitingDesc.setVisibility(View.VISIBLE);
        actionsBoxLayout.setVisibility(View.GONE);
        setOneActionDid(ext, imMessage);
      } else if (TextUtils.equals(action, "CBZ23") || TextUtils.equals(action, "CBZ0011")) {
        // 多个操作情况
        waitingDesc.setVisibility(View.GONE);
        actionsBoxLayout.setVisibility(View.VISIBLE);
        // The holder is reused for other messages, so old buttons must be cleared or they would
        // pile up after the new ones.
        actionsBoxLayout.removeAllViews();
        setMoreActionDid(ext, imMessage);
      }

      // In both branches the image comes from ext.img, with the busy drawable as placeholder and
      // error image. An empty img leaves the previous image in place.
      if (TextUtils.equals(action, "CBZ0011")) {
        String img = ext.getString("img");
        if (!TextUtils.isEmpty(img)) {
          IMImageLoaderUtil
              .displayImage(img, status, R.drawable.imkit_ebk_agent_busy,
                  R.drawable.imkit_ebk_agent_busy);
        }
      } else {// 其余类型
        String img = ext.getString("img");
        if (!TextUtils.isEmpty(img)) {
          IMImageLoaderUtil
              .displayImage(img, status, R.drawable.imkit_ebk_agent_busy,
                  R.drawable.imkit_ebk_agent_busy);
        }
      }
    }
  }

  /**
   * Asks for confirmation first. Only the confirm (right) button posts
   * ActionIMChangeAgentEvent(false); cancel does nothing.
   */
  private void sendChangeAgent() {
    IMDialogHelper.createDialog(mContext, StringResUtil.getString3(mContext,
        R.string.key_im_servicechat_changeagentconfirm), null, StringResUtil.getString3(mContext,
        R.string.key_im_servicechat_confirm), StringResUtil
        .getString3(mContext, R.string.key_common_tip_hotelchat_cancel),
        new IMDialogHelper.MultiClickCallback() {
          @Override
          public void onLeftClick2() {
          }

          @Override
          public void onRightClick2() {
            EventBusManager.post(new ActionIMChangeAgentEvent(false));
          }
        });
  }

  /**
   * Reads the single action's parameters from ext. The URL is ext.jumpUrl.app, and it becomes an
   * empty string when jumpUrl is absent.
   */
  private void setOneActionDid(final JSONObject ext, final ImkitChatMessage imMessage) {

    final String desc = ext.getString("desc");
    final String highlightText = ext.getString("highlight");
    final String action = ext.getString("action");
    final String transferTo = ext.getString("transferTo");
    final String passJson = ext.getString("passJson");
    final String bindingCode = ext.getString("bindingCode");
    String app = "";
    JSONObject jumpUrl = ext.getJSONObject("jumpUrl");
    if (jumpUrl != null) {
      app = jumpUrl.getString("app");
    }
    final String url = app;

    // Only the first occurrence of the highlight is made clickable. For example, desc "Call the
    // hotel now" with highlight "hotel" gives start 9 and end 14. If the highlight is not found,
    // or desc is null, the text is set without any span.
    if (!TextUtils.isEmpty(highlightText)) {
      int linkStartIndex = -1;
      int len = highlightText.length();

      if (!TextUtils.isEmpty(desc)) {
        linkStartIndex = desc.indexOf(highlightText);
      }
      SpannableString spannable = new SpannableString(desc == null ? "" : desc);

      if (linkStartIndex != -1) {
        int linkEndIndex = linkStartIndex + len;
        spannable.setSpan(new ChatClickableSpan(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            actionClick(action, transferTo, passJson, url, imMessage, bindingCode);
          }
        }), linkStartIndex, linkEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
      waitingDesc.setText(spannable);
      // Without a movement method, taps never reach the ClickableSpan.
      waitingDesc.setMovementMethod(LinkTextViewMovementMethod.getInstance());
    } else if (!TextUtils.isEmpty(desc)) {
      waitingDesc.setText(desc);
    }

  }

  private void setMoreActionDid(JSONObject ext, final ImkitChatMessage imMessage) {

    JSONArray actionJsonArray = ext.getJSONArray("actionList");

    if (actionJsonArray != null && actionJsonArray.size() > 0) {

      int size = actionJsonArray.size();
      // The screen width is split evenly after subtracting one gap between each pair of items, and
      // integer division floors the result. For example, layoutW 900, dividerMargin 18 and 3 items
      // give (900 - 2 * 37) / 3 = 275.
      int actionWidth = (layoutW - (size - 1) * (dividerMargin * 2 + dividerWidth)) / size;

      for (int i = 0; i < actionJsonArray.size(); i++) {
        // Entries without a title or an action code yield null and are skipped.
        View textView = createAction(actionJsonArray.getJSONObject(i), imMessage, actionWidth);
        if (textView != null) {
          actionsBoxLayout.addView(textView);
        }
      }
    }
  }

  /**
   * Returns null when the entry is null or lacks a title or an action code; otherwise the view's
   * click runs actionClick with this entry's parameters.
   */
  private IMTextView createAction(final JSONObject action, final ImkitChatMessage imMessage,
      final int width) {
    IMTextView actionItem = null;
    if (action != null) {
      final String title = action.getString("title");
      final String action_ = action.getString("action");
      final String transferTo = action.getString("transferTo");
      final String passJson = action.getString("passJson");
      String app = "";
      final String bindingCode = action.getString("bindingCode");
      JSONObject jumpUrl = action.getJSONObject("jumpUrl");
      if (jumpUrl != null) {
        app = jumpUrl.getString("app");
      }
      final String url = app;

      if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(action_)) {

        actionItem = createActionItemView(mContext);
        actionItem.setText(title);
        actionItem.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            actionClick(action_, transferTo, passJson, url, imMessage, bindingCode);
          }
        });
      }
    }

    return actionItem;
  }

  /**
   * Builds a one-line blue 13dip label that is ellipsized at the end, with dividerMargin on its
   * right and a 7dp top margin.
   */
  private IMTextView createActionItemView(Context context) {
    IMTextView textView = new IMTextView(mContext);

    FlexboxLayout.LayoutParams layoutParams = new FlexboxLayout.LayoutParams(
        FlexboxLayout.LayoutParams.WRAP_CONTENT,
        FlexboxLayout.LayoutParams.WRAP_CONTENT
    );
    layoutParams.rightMargin = dividerMargin;
    layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.dimen_7dp);
    textView.setLayoutParams(layoutParams);
    textView.setIncludeFontPadding(false);
    textView.setTextColor(context.getResources().getColor(R.color.imkit_new_msg_main_blue));
    textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f);
    textView.setMaxLines(1);
    textView.setSingleLine();
    textView.setEllipsize(TextUtils.TruncateAt.END);

    return textView;
  }

  /**
   * Dispatches on the action code; unknown codes do nothing. Every branch except the change-agent
   * one logs a click code first. For DIDCallHTL, transferTo is handed to Utils.makeCall, and the
   * message's own session id is used unless it is empty, in which case the presenter's is used.
   */
  private void actionClick(String action, String transferTo, String passJson, String url,
      ImkitChatMessage imMessage, String bindingCode) {
    if (TextUtils.equals(action, "chooseOtherCtripOp")
        || TextUtils.equals(action, "chooseOp")) {
      logCard(false, "c_implus_didCard_chooseOp", imMessage);
      EventBusManager.post(new ActionCallCtripAgent(chatId, transferTo, passJson));
    } else if (TextUtils.equals(action, "DIDCallHTL")) {
      logCard(false, "c_implus_didCard_didCall", imMessage);
      Utils.makeCall(mContext, transferTo, imMessage.getMessageId(), imMessage.getLocalId(),
          TextUtils.isEmpty(mMsgSessionId) ? presenter.getSessionId() : mMsgSessionId,
          presenter.getView().needConfirmPhoneCall(),bindingCode);
    } else if (TextUtils.equals(action, "Recommend")) {
      logCard(false, "c_implus_didCard_recommend", imMessage);
      EventBusManager.post(new ActionAIRecHotel(imMessage.getPartnerJId(), transferTo,
          passJson, true,false));
    } else if (TextUtils.equals(action, "custom_change_agent_action")) {
      sendChangeAgent();
    } else if (TextUtils.equals(action, "jumpPage")) {
      logCard(false, "c_implus_didCard_jumpPage", imMessage);
      ChatH5Util.openUrl(mContext, url);
    }
  }

  /**
   * Builds a dividerWidth-wide line that fills the parent's height, with dividerMargin on both
   * sides, 1dp above and below, and a light grey fill.
   */
  private View createDivider() {
    View line = new View(mContext);

    LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(dividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
    int margin_ = DensityUtils.dp2px(mContext, 1);
    layoutParams.leftMargin = dividerMargin;
    layoutParams.rightMargin = dividerMargin;
    layoutParams.topMargin = margin_;
    layoutParams.bottomMargin = margin_;
    line.setLayoutParams(layoutParams);
    line.setBackgroundColor(0xFFECECEC);

    return line;
  }

  /**
   * Runs on the network thread. pageLog true sends a trace, which setData uses for the card show;
   * false sends a code, which is used for clicks. Both carry the message, group, session and
   * supplier ids.
   */
  private void logCard(final boolean pageLog, final String code,
      final ImkitChatMessage imMessage) {
    ThreadUtils.runOnNetwork(new Runnable() {
      @Override
      public void run() {
        Map<String, Object> tags = new HashMap<>();
        tags.put("msg_id", imMessage.getMessageId());
        tags.put("groupid", imMessage.getPartnerJId());
        tags.put("sessionid", presenter.getSessionId());
        tags.put("masterhotelid", presenter.getView().getSupplierId());
        if (pageLog) {
          IMActionLogUtil.logTrace(code, tags);
        } else {
          IMActionLogUtil.logCode(code, tags);
        }
      }
    });
  }

}
