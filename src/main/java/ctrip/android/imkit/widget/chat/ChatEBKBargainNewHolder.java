/*
 * Renders a marketing card whose ext JSON holds an optional activity title and a list of items,
 * each with start and end times and an action button. setData resets the card, logs an exposure
 * trace once per message and builds one row per item through getBargainItem. Each row starts an
 * IMKitTimerView from times relative to now. The returned status, and each later change reported
 * by the timer listener, pass through setupScheduleText, which styles the button and stores the
 * status as its tag. The click handler reads that tag to open the item url, add a calendar
 * reminder through addEvent, or do nothing; logCard sends logs from a network thread.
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
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imbridge.callback.CTIMPermissionCallback;
import ctrip.android.imbridge.model.permission.CTIMPermissionResult;
import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCalendarManager;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.IMPermissionUtils;
import ctrip.android.imkit.utils.IMViewUtil;
import ctrip.android.imkit.utils.LogUtil;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imkit.widget.timer.IMKitTimerView;
import ctrip.android.imkit.widget.timer.IMKitTimerView.TimerStatus;
import ctrip.android.imlib.sdk.model.IMCustomSysMessage;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.utils.ColorUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.HashMap;
import java.util.Map;

public class ChatEBKBargainNewHolder extends BaseChatNoticeMessageHolder<IMCustomSysMessage> {

    private IMTextView tvBargainTitle;
    private LinearLayout llBargainProds;

    private LayoutInflater mInflater;
    /**
     * Both fields are overwritten on each bind and read only inside setData.
     */
    private JSONObject extJson;
    private JSONArray barArray;

    public ChatEBKBargainNewHolder(Context context) {
        super(context, R.layout.imkit_chat_item_ebk_bargain_new);
        mInflater = LayoutInflater.from(context);
        tvBargainTitle = itemView.findViewById(R.id.bargain_title);
        llBargainProds = itemView.findViewById(R.id.bargain_prods);
    }

    @Override
    public void setData(final ImkitChatMessage message, IMCustomSysMessage target) {
        super.setData(message, target);
        // Reset before parsing, so an empty or unparsable ext leaves a blank card instead of the
        // previous message's rows.
        llBargainProds.removeAllViews();
        tvBargainTitle.setVisibility(View.GONE);

        String jsonStr = target.getExt();
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }

        extJson = JSONObject.parseObject(jsonStr);
        if (extJson == null) {
            return;
        }

        // The activity id goes into every log for this card, both exposure and item clicks.
        final String tjActivityId = extJson.getString("activityId");
        // Keeps the exposure trace to one per message id and local id across repeated binds.
        if (!presenter.getView().isEBKCardMsgShown(message.getMessageId(),
            message.getLocalId())) {
            presenter.getView().markEBKCardMsgShown(message.getMessageId(), message.getLocalId());
            logCard(true, "o_implus_marketinglist", message, tjActivityId, null);
        }

        String activityTitle = extJson.getString("activityTitle");
        if (TextUtils.isEmpty(activityTitle)) {
            tvBargainTitle.setVisibility(View.GONE);
        } else {
            tvBargainTitle.setVisibility(View.VISIBLE);
            tvBargainTitle.setText(activityTitle);
        }

        barArray = extJson.getJSONArray("items");
        if (barArray != null && barArray.size() > 0) {
            // Rows are also cleared at the start of every bind.
            llBargainProds.removeAllViews();//先清空数据
            for (int i = 0; i < barArray.size(); i++) {
                JSONObject obj = barArray.getJSONObject(i);
                if (obj == null) {
                    continue;
                }
                // The index is passed so that rows after the first get a top margin.
                View view = getBargainItem(tjActivityId, i, obj, context, message);
                if (view != null) {
                    llBargainProds.addView(view);
                }
            }
        }
    }

    /**
     * 生成bargain item
     *
     * @param obj
     * @param context
     * @return
     */
    private View getBargainItem(final String tjActivityId, int index, JSONObject obj, final Context context,
        final ImkitChatMessage message) {
        if (obj == null || mInflater == null) {
            return null;
        }
        View view = null;
        // getBooleanValue yields false when the key is missing, so the timer is shown by default.
        boolean hideTimer = obj.getBooleanValue("hideTimer"); //计时器不显示
        String itemTitle = obj.getString("itemTitle");
        final String tjItemId = obj.getString("itemId");
        String itemDesp = obj.getString("itemDesp");
        String itemImg = obj.getString("itemImg");
        JSONObject urlObj = obj.getJSONObject("itemUrl");
        final String appUrl = urlObj != null ? urlObj.getString("app") : null;
        // Without an itemUrl object, appUrl is null and flag is "0", so a finished item opens
        // nothing on click.
        final String flag = urlObj != null ? urlObj.getString("flag") : "0";
        final String sbtnTitle = obj.getString("sBtnTitle");
        final String pbtnTitle = obj.getString("pBtnTitle");
        final String ebtnTitle = obj.getString("eBtnTitle");

        final TimerStatus status = TimerStatus.FINISH;
        final long startTime;
        final long endTime;
        // Both times must parse as longs. A missing or non-numeric value makes Long.valueOf throw,
        // this returns null, and setData adds no row for the item.
        try {
            String startTimeStr = obj.getString("startTime");
            String endTimeStr = obj.getString("endTime");
            startTime = Long.valueOf(startTimeStr);
            endTime = Long.valueOf(endTimeStr);
        } catch (Exception e) {
            e.printStackTrace();
            return view;
        }

        view = mInflater.inflate(R.layout.imkit_chat_item_ebk_bargain, null);
        final IMTextView tvTitle = (IMTextView) view.findViewById(R.id.bargain_prod_title);
        IMTextView tvDesp = (IMTextView) view.findViewById(R.id.bargain_prod_desc);
        ImageView ivProd = (ImageView) view.findViewById(R.id.bargain_prod_img);
        final IMTextView tvSchedule = (IMTextView) view.findViewById(R.id.bargain_schedule);
        IMKitTimerView timerView = (IMKitTimerView) view.findViewById(R.id.bargain_timer);
       // INVISIBLE hides the timer but keeps its space in the row, unlike GONE.
       if(hideTimer){
            timerView.setVisibility(View.INVISIBLE);
        }
        IMImageLoaderUtil.displayCommonImg(itemImg, ivProd);
        IMViewUtil.setText(tvTitle, itemTitle, true);
        IMViewUtil.setText(tvDesp, itemDesp, true);

        // The timer gets offsets from now, not absolute times. For example, startTime = now +
        // 60000 and endTime = now + 3600000 pass 60000 and 3600000, and a time already passed
        // gives a negative offset.
        long now = System.currentTimeMillis();
        TimerStatus returnStatus =
            timerView.start(startTime - now, endTime - now, new IMKitTimerView.TimerStatueListener() {

                @Override
                public void statusChanged(TimerStatus lastStatus, TimerStatus currentStatus) {
                    LogUtil.d("bargainTimer", "statusChange : last = " + lastStatus + ", current = " + currentStatus);
                    setupScheduleText(currentStatus, tvTitle, tvSchedule, sbtnTitle, pbtnTitle, ebtnTitle);
                }
            });
        // Applies the status returned by start right away, so the row is styled before any
        // listener callback.
        setupScheduleText(returnStatus, tvTitle, tvSchedule, sbtnTitle, pbtnTitle, ebtnTitle);
        tvSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                logCard(false, "c_implus_marketinglist", message, tjActivityId, tjItemId);

                // The tag holds the most recent status written by setupScheduleText, so a click
                // acts on the current timer state rather than the state at bind time.
                Object tagObj = tvSchedule.getTag();
                if (tagObj == null || !(tagObj instanceof TimerStatus)) {
                    return;
                }
                TimerStatus status = (TimerStatus) tagObj;
                if (status == TimerStatus.FINISH) {
                    // A finished item opens its url only when the flag is "1".
                    if ("1".equalsIgnoreCase(flag)) {
                        ChatH5Util.openUrl(context, appUrl);
                    }
                } else if (status == TimerStatus.SALE) {
                    ChatH5Util.openUrl(context, appUrl);
                } else if (status == TimerStatus.PRE) {
                    logCard(false, "c_implus_marketinglistremind", message, tjActivityId, tjItemId);
                    // 判断权限
                    if (Build.VERSION.SDK_INT >= 23) {
                        int permissionW =
                            context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR);
                        int permissionR =
                            context.checkSelfPermission(Manifest.permission.READ_CALENDAR);
                        if (permissionW == PackageManager.PERMISSION_GRANTED
                            && permissionR == PackageManager.PERMISSION_GRANTED) {
                            addEvent(tvSchedule, itemTitle, itemDesp, startTime, endTime);
                        } else {
                            String[] permission = new String[]{Manifest.permission.WRITE_CALENDAR,
                                Manifest.permission.READ_CALENDAR};
                            // The cast requires this holder's context to be an Activity.
                            IMPermissionUtils.requestPermissions((Activity) context, permission
                                , false, new CTIMPermissionCallback() {
                                @Override
                                public void onPermissionCallback(String[] strings, CTIMPermissionResult[] ctimPermissionResults) {
                                    // The callback re-checks both permissions directly instead of
                                    // reading the result array, and shows a toast if either is
                                    // still denied.
                                    int permissionW = context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR);
                                    int permissionR = context
                                        .checkSelfPermission(Manifest.permission.READ_CALENDAR);
                                    if (permissionW == PackageManager.PERMISSION_GRANTED
                                        && permissionR == PackageManager.PERMISSION_GRANTED) {
                                        addEvent(tvSchedule, itemTitle, itemDesp, startTime, endTime);
                                    } else {
                                        ChatCommonUtil.showToast(R.string.imkit_bargain_check_schedule_permission);
                                    }
                                }

                                @Override
                                public void onPermissionsError(String s, String[] strings, CTIMPermissionResult[] ctimPermissionResults) {
                                    ChatCommonUtil.showToast(R.string.imkit_bargain_check_schedule_permission);
                                }
                            });
                        }
                    } else {
                        addEvent(tvSchedule, itemTitle, itemDesp, startTime, endTime);
                    }
                }
            }
        });
        // For an upcoming item whose reminder already exists in the calendar, the button starts
        // grey and unclickable, matching addEvent's success state.
        if (returnStatus == TimerStatus.PRE) {
            if (ChatCalendarManager.isEventExist(context, itemTitle, startTime, endTime)) {
                tvSchedule.setTextColor(ColorUtil.getColor2(R.color.imkit_new_sub_desc_text));
                tvSchedule.setBackgroundResource(R.drawable.chat_item_bargain_schedule_gray_new_bg);
                // The SALE and finished branches of setupScheduleText set clickable to true again,
                // so a later status change re-enables this button.
                tvSchedule.setClickable(false);
            }
        }
        // Rows after the first get a 10dp top margin. The first keeps the default params that
        // addView supplies, because it was inflated with a null parent.
        if (index > 0) {
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            param.topMargin = DensityUtils.dp2px(context, 10);
            view.setLayoutParams(param);
        }
        return view;
    }

    /**
     * setup schedule text
     *
     * @param currentStatus
     * @param tvTitle
     * @param tvSchedule
     * @param sBtnTitle
     * @param pBtnTitle
     * @param eBtnTitle
     */
    private void setupScheduleText(TimerStatus currentStatus, IMTextView tvTitle,
        IMTextView tvSchedule, String sBtnTitle, String pBtnTitle, String eBtnTitle) {
        // The PRE branch leaves clickability untouched, so a button disabled after a reminder was
        // added stays disabled.
        if (currentStatus == TimerStatus.PRE) {
            tvSchedule.setText(sBtnTitle);
            tvTitle.setTextColor(ColorUtil.getColor2(R.color.imkit_new_desc_text));
            tvTitle.getPaint().setFakeBoldText(false);
            tvSchedule.setTextColor(0xFFF63B2E);
            tvSchedule.setBackgroundResource(R.drawable.chat_item_bargain_schedule_new_bg);
        } else if (currentStatus == TimerStatus.SALE) {
            tvSchedule.setText(pBtnTitle);
            tvTitle.setTextColor(ColorUtil.getColor2(R.color.imkit_new_main_text));
            tvTitle.getPaint().setFakeBoldText(true);
            tvSchedule.setClickable(true);
            tvSchedule.setTextColor(0xFFFFFFFF);
            tvSchedule.setBackgroundResource(R.drawable.chat_item_bargain_go_new_bg);
        } else {
            tvSchedule.setText(eBtnTitle);
            tvSchedule.setClickable(true);
            tvTitle.setTextColor(ColorUtil.getColor2(R.color.imkit_new_desc_text));
            tvTitle.getPaint().setFakeBoldText(false);
            tvSchedule.setTextColor(ColorUtil.getColor2(R.color.imkit_new_sub_desc_text));
            tvSchedule.setBackgroundResource(R.drawable.chat_item_bargain_schedule_gray_new_bg);
        }
        // A null status is stored as FINISH, so the click handler always finds a TimerStatus tag.
        tvSchedule.setTag(currentStatus == null ? TimerStatus.FINISH : currentStatus);
    }

    //执行卡片打点操作
    private void logCard(final boolean isTrace, final String actionCode, final ImkitChatMessage message, final String activityId, final String itemId) {
        // Runs on the network thread; itemId is null for the exposure trace and set for item
        // clicks.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("msgid", message.getMessageId());
                customParam.put("groupid", message.getPartnerJId());
                customParam.put("sessionid", presenter.getSessionId());
                customParam.put("activityid", activityId);
                customParam.put("itemid", itemId);
                if (isTrace) {
                    IMActionLogUtil.logTrace(actionCode, customParam);
                } else {
                    IMActionLogUtil.logCode(actionCode, customParam);
                }
            }
        });
    }

    /**
     * Adds the reminder through ChatCalendarManager and reacts to its result code.
     */
    private void addEvent(IMTextView tvSchedule, String itemTitle, String itemDesp, long startTime, long endTime) {
        //添加日历提醒
        org.json.JSONObject result =
            ChatCalendarManager.addEvent(context, itemTitle, itemDesp, null, startTime, endTime, true, 5);
        if (result != null) {
            // optInt returns 0 when "result" is absent, so a missing code shows the failure toast.
            int res = result.optInt("result");
            if (res == 0) {
                ChatCommonUtil.showToast(R.string.key_im_servicechat_addcalendarfail);
            } else if (res == 1) {
                tvSchedule.setTextColor(ColorUtil.getColor2(R.color.imkit_new_sub_desc_text));
                tvSchedule.setBackgroundResource(R.drawable.chat_item_bargain_schedule_gray_new_bg);
                tvSchedule.setClickable(false);
                ChatCommonUtil.showToast(R.string.imkit_bargain_schedule_success);
            }
        }
    }
}
