/*
 * Notice message rows that inflate one of two base layouts and place a content layout inside its
 * notice_content container, next to a shared time-stamp view. The public context-only constructor
 * uses the tip base with the notices layout and binds tvMessage. The layout constructor uses the
 * card base and leaves tvMessage null. enableTimeStamp shows or hides the time stamp and fills in
 * its text.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import ctrip.android.imkit.R;
import ctrip.android.imkit.utils.TimeUtil;
import ctrip.android.imlib.sdk.model.IMMessageContent;
import ctrip.android.kit.widget.IMTextView;

public abstract class BaseChatNoticeMessageHolder<T extends IMMessageContent> extends BaseChatHolder<T> {
    protected IMTextView tvMessage;
    protected ViewGroup ffContent;
    protected Context context;
    protected IMTextView tvTimeStamp;

    public BaseChatNoticeMessageHolder(Context context) {
        // The boolean only selects the private overload; its value is never read.
        this(context, R.layout.imkit_chat_item_notices, true);
        this.tvMessage = (IMTextView) itemView.findViewById(R.id.chat_text);
    }

    private BaseChatNoticeMessageHolder(Context context, @LayoutRes int layout, boolean isTip) {
        // Inflating with a null root drops the XML root's layout params; BaseChatHolder then sets
        // MATCH_PARENT width and WRAP_CONTENT height.
        super(LayoutInflater.from(context).inflate(R.layout.imkit_chat_item_base_notice_for_tip, null));
        this.context = context;
        ffContent = (ViewGroup) itemView.findViewById(R.id.notice_content);
        // Passing ffContent as the root attaches the inflated layout as its child.
        LayoutInflater.from(context).inflate(layout, ffContent);
        tvTimeStamp = (IMTextView) itemView.findViewById(R.id.chat_time_stamp);
    }

    public BaseChatNoticeMessageHolder(Context context, @LayoutRes int layout) {
        super(LayoutInflater.from(context).inflate(R.layout.imkit_chat_item_base_notice_for_card, null));
        this.context = context;
        ffContent = (ViewGroup) itemView.findViewById(R.id.notice_content);
        LayoutInflater.from(context).inflate(layout, ffContent);
        tvTimeStamp = (IMTextView) itemView.findViewById(R.id.chat_time_stamp);
    }

    @Override
    public void enableTimeStamp(long mTimeStmap,boolean show) {
        // A timestamp of zero or below changes nothing and leaves the view as it was.
        if (tvTimeStamp != null && mTimeStmap > 0) {
            if (!show) {
                if (tvTimeStamp.getVisibility() != View.GONE) {
                    tvTimeStamp.setVisibility(View.GONE);
                }
            } else {
                if (tvTimeStamp.getVisibility() != View.VISIBLE) {
                    tvTimeStamp.setVisibility(View.VISIBLE);
                }
                // The text is rebuilt on every call with show true, so a reused holder never shows
                // an older time.
                tvTimeStamp.setText(TimeUtil.buildSimpleTimeStringForChat(context,mTimeStmap));
            }
        }
    }
}
