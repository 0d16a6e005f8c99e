/*
 * Renders a bargain promotion card from a custom chat message. setData parses the content JSON,
 * fills the titles, description and image from its "ext" object, and starts a countdown from the
 * start and end times. The countdown's status callback picks the action: a calendar reminder
 * button before the sale, a buy button during it, and neither otherwise. The click listeners set
 * up in the constructor read the fields that setData last wrote, so each click acts on the card
 * currently bound. A reminder first passes a calendar permission check on API 23 and later, then
 * goes to addEvent, and impressions and clicks are logged through logCard.
 */
package ctrip.android.imkit.widget.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imbridge.callback.CTIMPermissionCallback;
import ctrip.android.imbridge.model.permission.CTIMPermissionResult;
import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCalendarManager;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.IMPermissionUtils;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.widget.timer.IMKitTimerView;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.ColorUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 底价砍价
 */
public class ChatUserEBKBargainHolder extends BaseChatUserMessageHolder<IMCustomMessage> {

    private LayoutInflater mInflater;
    private Context mContext;
    private View holderView;
    private IMTextView tvTitle;
    private IMTextView tvDesc;
    private IMTextView tvprodTitle;
    private ImageView ivProdImg;
    private IMKitTimerView timerView;
    private IMTextView tvSchedule;
    private View prodLayout;
    private IMTextView tvGoBuy;

    /**
     * Parsed content and its "ext" object from the latest setData; rendering stops whenever
     * extJson ends up null.
     */
    private JSONObject contentJson;
    private JSONObject extJson;

    /**
     * Written by setData and read later by the click listeners. They hold the buy URL, start and
     * end as epoch milliseconds compared with System.currentTimeMillis (0 when unparsable), and
     * the promotion title and description used as the calendar event text.
     */
    private String sBuyUrl;
    private long startT;
    private long endT;
    private String sProdTitle;
    private String sProdDesc;

    public ChatUserEBKBargainHolder(Context context, boolean isSender) {
        super(context, isSender);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        holderView = itemView.findViewById(R.id.ebk_bargain_layout);
        tvTitle = itemView.findViewById(R.id.bargain_title);
        tvDesc = itemView.findViewById(R.id.bargain_desc);
        tvprodTitle = itemView.findViewById(R.id.bargain_prod_title);
        ivProdImg = itemView.findViewById(R.id.bargain_prod_img);
        timerView = itemView.findViewById(R.id.bargain_timer);
        prodLayout = itemView.findViewById(R.id.bargain_prod);
        tvGoBuy = itemView.findViewById(R.id.bargain_go);
        tvSchedule = itemView.findViewById(R.id.bargain_schedule);

        // Opens whatever URL setData stored last, an empty string when the card had no usable
        // button. The click is then logged against the currently bound message.
        tvGoBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatH5Util.openUrl(mContext, sBuyUrl, null);
                logCard(false, "c_implus_marketing", baseMessage);
            }
        });

        tvSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Logged before the permission flow, so the click is recorded even if permission
                // is denied or no event is added.
                logCard(false, "c_implus_marketingremind", baseMessage);
                // Context.checkSelfPermission and runtime prompts exist only from API 23. Older
                // devices go straight to addEvent. Both read and write calendar permissions must
                // be granted.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                            context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {

                        addEvent(context, tvSchedule, sProdTitle, sProdDesc, startT, endT);
                    } else {
                        // The cast requires the holder to be built with an Activity context; any
                        // other Context throws ClassCastException here.
                        IMPermissionUtils.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, false,
                                new CTIMPermissionCallback() {
                                    // Re-checks both permissions rather than reading the result
                                    // arrays. The event is added only if both are granted after
                                    // the prompt; otherwise a toast asks for calendar permission.
                                    @Override
                                    public void onPermissionCallback(String[] strings, CTIMPermissionResult[] ctimPermissionResults) {
                                        if (context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                                                context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {

                                            addEvent(context, tvSchedule, sProdTitle, sProdDesc, startT, endT);
                                        } else {
                                            ChatCommonUtil.showToast(R.string.imkit_bargain_check_schedule_permission);
                                        }
                                    }

                                    @Override
                                    public void onPermissionsError(String s, String[] strings, CTIMPermissionResult[] ctimPermissionResults) {

                                    }
                                });
                    }
                } else {
                    addEvent(context, tvSchedule, sProdTitle, sProdDesc, startT, endT);
                }
            }
        });

        // Long-press opens the base holder's popup, which getPopActions limits to delete.
        holderView.setOnLongClickListener(onPopWindowLongClickListener);
    }

    @Override
    public void setData(ImkitChatMessage message, IMCustomMessage baseMessageContent) {
        super.setData(message, baseMessageContent);
        // Cleared first so a card that returns early does not keep the previous card's data.
        timerView.stop();
        tvSchedule.setVisibility(View.GONE);
        tvGoBuy.setVisibility(View.GONE);
        tvTitle.setVisibility(View.GONE);
        tvprodTitle.setText("");
        tvDesc.setText("");

        if (this.baseMessageContent != null) {
            try {
                String content = this.baseMessageContent.getContent();
                // Empty or unparsable content returns with the card cleared above.
                if (TextUtils.isEmpty(content)) {
                    return;
                }

                // Nulled before parsing, so if parseObject throws, the check below returns instead
                // of rendering the previous message's ext data.
                extJson = null;
                contentJson = JSONObject.parseObject(content);
                if (contentJson == null) {
                    return;
                }
                extJson = contentJson.getJSONObject("ext");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (extJson == null) return;

            // The presenter's view tracks shown messages by server and local id. The impression
            // trace is therefore sent once per message even when the holder rebinds.
            if (!presenter.getView().isEBKCardMsgShown(message.getMessageId(), message.getLocalId())) {
                presenter.getView().markEBKCardMsgShown(message.getMessageId(), message.getLocalId());
                logCard(true, "o_implus_marketing", message);
            }

                /*********** 卡片标题 *********/
            String sCardTitle = extJson.getString("cardTitle");
            tvTitle.setText(sCardTitle);
            // A missing or empty cardTitle hides the title row.
            tvTitle.setVisibility(TextUtils.isEmpty(sCardTitle) ? View.GONE : View.VISIBLE);

                /*********** 活动标题, 调用系统日历标题 *********/
            sProdTitle = extJson.getString("promotionTitle");
            // The promotion title doubles as the calendar event title and as the key for the
            // existing-event lookup below.
            tvprodTitle.setText(sProdTitle);
                /*********** 活动描述, 调用系统日历描述 *********/
            sProdDesc = extJson.getString("promotionDesp");
            tvDesc.setText(sProdDesc);

                /*********** 活动图 *********/
            IMImageLoaderUtil.displayCommonImg(extJson.getString("promotionImg"), ivProdImg);

                /********* 砍价活动开始时间、结束时间 *********/
            String sStartT = extJson.getString("startTime");
            String sEndT = extJson.getString("endTime");

                /********* 买买买buttun，点击去h5 *********/
            sBuyUrl = "";
            // Only the first btnList entry and its jumpUrl.app link are used. A missing list,
            // entry or jumpUrl leaves sBuyUrl empty.
            JSONArray btnList = extJson.getJSONArray("btnList");
            if (btnList != null && btnList.size() > 0) {
                JSONObject btnObj = btnList.getJSONObject(0);
                if (btnObj != null) {
                    JSONObject jump = btnObj.getJSONObject("jumpUrl");
                    sBuyUrl = jump != null ? jump.getString("app") : "";
                }
            }
            // Both times are reset, then parsed in order. If startTime fails, both stay 0; if only
            // endTime fails, start keeps its value and end stays 0. A missing key yields null,
            // which Long.valueOf also rejects.
            startT = 0;
            endT = 0;
            try {
                startT = Long.valueOf(sStartT);
                endT = Long.valueOf(sEndT);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The timer takes remaining durations, not timestamps. With start one minute ahead and
            // end one hour ahead, it gets 60000 and 3600000 ms; past times give negative offsets.
            long currentTime = System.currentTimeMillis();
            timerView.start(startT - currentTime, endT - currentTime, new IMKitTimerView.TimerStatueListener() {
                @Override
                public void statusChanged(IMKitTimerView.TimerStatus lastTimerStatus, IMKitTimerView.TimerStatus currentTimerStatus) {
                    LogUtil.d("bargainTimer", "statusChange : last = " + lastTimerStatus + ", current = " + currentTimerStatus);
                    // PRE shows only the reminder button and SALE only the buy button, both on the
                    // orange product background. Any other status hides both and turns the
                    // background grey.
                    if (currentTimerStatus == IMKitTimerView.TimerStatus.PRE || currentTimerStatus == IMKitTimerView.TimerStatus.SALE) {
                        if (currentTimerStatus == IMKitTimerView.TimerStatus.PRE) {
                            tvSchedule.setVisibility(View.VISIBLE);
                            tvGoBuy.setVisibility(View.GONE);
                        } else {
                            tvSchedule.setVisibility(View.GONE);
                            tvGoBuy.setVisibility(View.VISIBLE);
                        }
                        prodLayout.setBackgroundColor(0xfffa6c2a);
                        return;
                    }

                    tvSchedule.setVisibility(View.GONE);
                    tvGoBuy.setVisibility(View.GONE);
                    prodLayout.setBackgroundColor(0xffcccccc);
                }
            });

            // Checked on every bind by title and times, so a reminder already in the calendar
            // starts greyed and unclickable, as after a successful addEvent. Otherwise the orange
            // clickable style is restored, since the recycled view may carry the previous card's
            // state.
            if (ChatCalendarManager.isEventExist(mContext, sProdTitle, startT, endT)) {
                tvSchedule.setTextColor(ColorUtil.getColor2(R.color.imkit_new_sub_desc_text));
                tvSchedule.setBackgroundResource(R.drawable.chat_item_bargain_schedule_gray_bg);
                tvSchedule.setClickable(false);
            } else {
                tvSchedule.setTextColor(0xffff6913);
                tvSchedule.setBackgroundResource(R.drawable.chat_item_bargain_schedule_bg);
                tvSchedule.setClickable(true);
            }
        }
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }


    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_ebk_bargain_right : R.layout.imkit_chat_item_ebk_bargain_left;
    }

    /**
     * Builds the map on the network thread with message id, partner id as groupid, and session id.
     * isTrace sends a trace (the impression); otherwise a code event (clicks).
     */
    private void logCard(final boolean isTrace, final String EVENT_CODE, final ImkitChatMessage message) {
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                map.put("msgid", message.getMessageId());
                map.put("groupid", message.getPartnerJId());
                map.put("sessionid", presenter.getSessionId());

                if (isTrace) {
                    IMActionLogUtil.logTrace(EVENT_CODE, map);
                } else {
                    IMActionLogUtil.logCode(EVENT_CODE, map);
                }

            }
        });
    }

    /**
     * Reads result and message from ChatCalendarManager's JSON reply. Result 0 with a non-empty
     * message toasts that message. Result 1 toasts success, then greys and disables the view
     * passed as timerView, which every caller passes as tvSchedule. A null reply, any other
     * result, or 0 with an empty message shows nothing.
     */
    private void addEvent(Context context, IMTextView timerView, String title, String
            description, long start, long end) {
        org.json.JSONObject obj = ChatCalendarManager.addEvent(context, title, description, null, start, end, true, 5);
        if (obj != null) {
            int code = obj.optInt("result");
            String toast = obj.optString("message");

            if (code == 0 && !TextUtils.isEmpty(toast)) {
                ChatCommonUtil.showToast(toast);
            } else if (code == 1) {
                ChatCommonUtil.showToast(R.string.imkit_bargain_schedule_success);
                timerView.setTextColor(ColorUtil.getColor2(R.color.imkit_new_sub_desc_text));
                timerView.setBackgroundResource(R.drawable.chat_item_bargain_schedule_gray_bg);
                timerView.setClickable(false);
            }

        }
    }

}
