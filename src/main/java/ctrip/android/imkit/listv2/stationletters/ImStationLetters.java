/*
 * Builds a header view from a MessageCenterInfoModel: one equal-width item per service with an
 * icon, title and capped count, plus a card for the latest message with open and close actions.
 * request fills it from MessageCenterManagerV2's cache, then again from the online result. show
 * rebuilds everything on each call, so the second result replaces the first. Clicks go to
 * ChatListUtil.gotoNotifyRN, and closing the card tells the manager to remove that message.
 */
package ctrip.android.imkit.listv2.stationletters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.messagecenter.MessageCenterInfoModel;
import ctrip.android.imkit.messagecenter.MessageCenterManagerV2;
import ctrip.android.imkit.utils.ChatListUtil;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.utils.ThreadUtils;

/**
 * 站内信: the message-centre services above the chat list, each with its new-message count, and
 * the latest message, which the user can close. Hidden while there is nothing to show.
 */
public class ImStationLetters extends LinearLayout {

    private LinearLayout servicesLayout;
    private View lastMessageLayout;
    private TextView lastMessageTitle;
    private TextView lastMessageContent;

    public ImStationLetters(Context context) {
        this(context, null);
    }

    public ImStationLetters(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.imkit_listv2_station_letters, this, true);
        servicesLayout = findViewById(R.id.station_letters_services);
        lastMessageLayout = findViewById(R.id.station_letters_last);
        lastMessageTitle = findViewById(R.id.station_letters_last_title);
        lastMessageContent = findViewById(R.id.station_letters_last_content);
        // Starts hidden; show sets the visibility once data is there.
        setVisibility(GONE);
    }

    /**
     * Shows the cached message-centre info at once, then the server's.
     */
    public void request() {
        // The cache is shown synchronously, so the view can appear at once; a failed online
        // request leaves that cached state as it is.
        show(MessageCenterManagerV2.getCachedMessageInfo());
        MessageCenterManagerV2.getOnlineMessageInfo(new IMResultCallBack<MessageCenterInfoModel>() {
            @Override
            public void onResult(ErrorCode errorCode, final MessageCenterInfoModel model, Exception e) {
                if (errorCode == ErrorCode.SUCCESS) {
                    // The model is applied through ThreadUtils.runOnUiThread, so all view changes
                    // run on the UI thread.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show(model);
                        }
                    });
                }
            }
        });
    }

    private void show(MessageCenterInfoModel model) {
        // A null model counts as empty on both sides, which hides the whole view.
        boolean hasServices = model != null && !Utils.emptyList(model.messageInfoList);
        boolean hasLast = model != null && model.lastMessage != null;
        // Old items are cleared first, so repeated calls don't stack duplicates; null entries are
        // skipped.
        servicesLayout.removeAllViews();
        if (hasServices) {
            for (MessageCenterInfoModel.MessageInfo info : model.messageInfoList) {
                if (info != null) {
                    // Width 0 with weight 1 splits the row evenly, e.g. four services each take a
                    // quarter.
                    servicesLayout.addView(buildService(info), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                }
            }
        }
        servicesLayout.setVisibility(hasServices ? VISIBLE : GONE);
        lastMessageLayout.setVisibility(hasLast ? VISIBLE : GONE);
        if (hasLast) {
            final MessageCenterInfoModel.Message message = model.lastMessage;
            lastMessageTitle.setText(message.Title);
            lastMessageContent.setText(message.Content);
            lastMessageLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ChatListUtil.gotoNotifyRN(getContext(), String.valueOf(message.MsgServiceID), String.valueOf(message.MsgID), message.PostTime);
                }
            });
            // The close listener is replaced on every show, so it removes the message currently
            // displayed.
            findViewById(R.id.station_letters_last_close).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageCenterManagerV2.removeLastMessage(message);
                    lastMessageLayout.setVisibility(GONE);
                }
            });
        }
        // Visible when either part has content.
        setVisibility(hasServices || hasLast ? VISIBLE : GONE);
    }

    private View buildService(final MessageCenterInfoModel.MessageInfo info) {
        View item = LayoutInflater.from(getContext()).inflate(R.layout.imkit_listv2_station_letter_item, servicesLayout, false);
        ImageView icon = item.findViewById(R.id.station_letter_icon);
        TextView title = item.findViewById(R.id.station_letter_title);
        TextView count = item.findViewById(R.id.station_letter_count);
        // A local resource id wins; only when it is 0 is the icon loaded from MsgServiceIcon, with
        // a default drawable.
        if (info.resId != 0) {
            icon.setImageResource(info.resId);
        } else {
            IMImageLoaderUtil.displayImage(info.MsgServiceIcon, icon, R.drawable.imkit_listv4_notify_default);
        }
        title.setText(info.MsgServiceTitle);
        // Counts above 99 read "99+", e.g. 150 shows "99+", 42 shows "42"; 0 or less hides the
        // badge.
        count.setText(info.NewCount > 99 ? "99+" : String.valueOf(info.NewCount));
        count.setVisibility(info.NewCount > 0 ? VISIBLE : GONE);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A service item opens its service with an empty message id and time, unlike the
                // last-message card, which passes both.
                ChatListUtil.gotoNotifyRN(getContext(), String.valueOf(info.MsgServiceID), "", "");
            }
        });
        return item;
    }
}
