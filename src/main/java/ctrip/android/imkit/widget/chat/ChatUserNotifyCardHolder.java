/*
 * Shows a notification card whose content is a JSON string carried in a custom message. setData
 * parses the string, takes its "ext" object, and lets the "action" field choose where the title,
 * description, row list and jump URL come from. For CTL01 the card can be hidden for one side. For
 * CHT06, plain text rows are built and a row marked as a title replaces the card title. Any other
 * action builds "title: text" rows. The jump URL is picked per side with fallbacks, and the footer
 * appears only when a URL exists; tapping it opens the URL. Width handling matches the other user
 * holders.
 */
package ctrip.android.imkit.widget.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatH5Util;
import ctrip.android.imkit.manager.ChatMessageManager;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.viewmodel.ImkitChatMessage;
import ctrip.android.imlib.sdk.model.IMCustomMessage;
import ctrip.android.kit.utils.ColorUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.Arrays;
import java.util.List;

public class ChatUserNotifyCardHolder extends BaseChatUserMessageHolder<IMCustomMessage> {
    private Context mContext;
    private LayoutInflater mInflater;
    private IMTextView cardTitle;//详情标题
    private IMTextView cardDesc;//详情描述
    /**
     * The long-press target, and the view whose width is forced to holderWidth.
     */
    private MaskLongClickLayout notifyHolder;
    private LinearLayout detailsLayout;//详情主体布局
    private RelativeLayout jumpLayout;//详情页底部view

    public ChatUserNotifyCardHolder(Context context, boolean isSelf) {
        super(context, isSelf);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        notifyHolder = itemView.findViewById(R.id.chat_notify_layout);
        notifyHolder.setOnLongClickListener(onPopWindowLongClickListener);
        cardTitle = itemView.findViewById(R.id.notify_title);
        cardDesc = itemView.findViewById(R.id.notify_desc);
        detailsLayout = itemView.findViewById(R.id.notify_prod_detail);
        jumpLayout = itemView.findViewById(R.id.notify_jump_layout);
        if (holderWidth > 0) {
            ViewGroup.LayoutParams lp = notifyHolder.getLayoutParams();
            lp.width = holderWidth;
            notifyHolder.setLayoutParams(lp);
        }
    }

    @Override
    public void setData(ImkitChatMessage msg, IMCustomMessage tag) {
        // Width handling runs before parsing, so it applies even when the card later gets hidden.
        super.setData(msg, tag);

        if (holderWidth == 0) {
            holderWidth = generateMaxHolderWidth(mContext);
            if (holderWidth > 0) {
                ViewGroup.LayoutParams lp = notifyHolder.getLayoutParams();
                lp.width = holderWidth;
                notifyHolder.setLayoutParams(lp);
            }
        } else if (configurationChanged && holderWidth > 0) {
            ViewGroup.LayoutParams lp = notifyHolder.getLayoutParams();
            lp.width = holderWidth;
            notifyHolder.setLayoutParams(lp);
        }
        // With a null tag, only the width step above runs and no content is bound.
        if (tag != null) {
            JSONObject jsonObject = JSONObject.parseObject(tag.getContent());
            // Missing parsed content or a missing "ext" object hides the whole row with GONE and
            // stops binding.
            if (jsonObject == null) {
                itemView.setVisibility(View.GONE);
                return;
            }
            JSONObject ext = jsonObject.getJSONObject("ext");
            if (ext == null) {
                itemView.setVisibility(View.GONE);
                return;
            }
            // The action string decides which ext keys are read in the branches below.
            String action = jsonObject.getString("action");
            String title;
            String desc;
            JSONArray jsonArray;
            String jumpUrl;
            //CTL01 按发送方/接收方的隐藏标记决定是否显示卡片
            if (TextUtils.equals(action, "CTL01")) {
                // The sender's side checks fromCardHide and the receiver's side checks toCardHide,
                // and only the value "1" hides. For example, with isSelf true and
                // {"fromCardHide":"1","toCardHide":"0"}, the sender sees nothing while the
                // receiver sees the card.
                if ((isSelf && TextUtils.equals(ext.getString("fromCardHide"), "1")) ||
                        ((!isSelf && (TextUtils.equals(ext.getString("toCardHide"), "1"))))) {
                    setVisibility(false);
                    // The message's timestamp flag is cleared alongside hiding, and binding ends
                    // before any content is set.
                    msg.setNeedTimeStamp(false);
                    return;
                }
                // Shows the holder again, in case an earlier CTL01 bind of this reused holder hid
                // it.
                setVisibility(true);
                title = ext.getString("title");
                desc = ext.getString("desc");
                jsonArray = ext.getJSONArray("dataInfoList");
                // CTL01 reads its URL only from extendInfo, with the same side-based key order as
                // the default branch.
                jumpUrl = parseTourJumpUrl(ext.getJSONObject("extendInfo"));
            } else if (TextUtils.equals(action, "CHT06")) {
                //CHT06 只有文本列表，标题从列表中取
                title = "";
                // CHT06 starts with a blank title and description. The loop may then fill the
                // title from a row whose textType is 1.
                desc = "";
                jsonArray = ext.getJSONArray("descList");
                jumpUrl = ext.getString("jumpUrl");
            } else {
                title = ext.getString("title");
                desc = ext.getString("desc");
                jsonArray = ext.getJSONArray("dataInfoList");
                // The default branch looks for a URL on ext itself first and falls back to
                // extendInfo only when that is empty or null.
                jumpUrl = parseJumpUrl(ext);
                if (TextUtils.isEmpty(jumpUrl)) {
                    jumpUrl = parseJumpUrl(ext.getJSONObject("extendInfo"));
                }
            }
            // The title is set before the rows are built, so a CHT06 title row overwrites it.
            cardTitle.setText(title);
            if (TextUtils.isEmpty(desc)) {
                cardDesc.setVisibility(View.GONE);
            } else {
                cardDesc.setVisibility(View.VISIBLE);
                cardDesc.setText(desc);
            }
            // Old rows are removed only when there are new rows to add. With no rows the container
            // is hidden instead.
            if (jsonArray != null && jsonArray.size() > 0) {
                detailsLayout.removeAllViews();
                detailsLayout.setVisibility(View.VISIBLE);
                JSONObject dataInfo;
                // Null entries are skipped, and a row whose builder returns null is dropped, so
                // fewer views than entries may be added.
                for (int i = 0; i < jsonArray.size(); i++) {
                    dataInfo = jsonArray.getJSONObject(i);
                    if (dataInfo == null) {
                        continue;
                    }
                    if (TextUtils.equals(action, "CHT06")) {
                        IMTextView tv = createTextView(action, dataInfo);
                        if (tv != null) {
                            Object rowTag = tv.getTag();
                            // The Boolean tag set in createTextView marks title rows. If several
                            // rows have textType 1, the last one becomes the title and none of
                            // them are added as rows.
                            if (rowTag != null && rowTag instanceof Boolean && (Boolean) rowTag) {
                                cardTitle.setText(tv.getText());
                            } else {
                                detailsLayout.addView(tv);
                            }
                        }
                    } else {
                        View item = createTextLayout(action, dataInfo);
                        if (item != null) {
                            detailsLayout.addView(item);
                        }
                    }

                }
            } else {
                detailsLayout.setVisibility(View.GONE);
            }
            // An empty URL hides the footer. A listener from an earlier bind stays attached but
            // cannot be reached while the footer is hidden.
            if (TextUtils.isEmpty(jumpUrl)) {
                jumpLayout.setVisibility(View.GONE);
            } else {
                jumpLayout.setVisibility(View.VISIBLE);
                // A final copy is needed because the anonymous listener captures this value.
                final String finalJumpUrl = jumpUrl;
                jumpLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ChatH5Util.openUrl(mContext, finalJumpUrl, null);
                    }
                });
            }
        }
    }

    @Override
    protected int contentResId() {
        return isSelf ? R.layout.imkit_chat_item_notify_card_right : R.layout.imkit_chat_item_notify_card_left;
    }

    /**
     * Returns null for textType 5 or empty text, and tags the view with whether textType is 1.
     * getIntValue yields 0 for a missing key, so such rows are plain rows.
     */
    private IMTextView createTextView(String action, JSONObject item) {
        IMTextView tv = null;
        if (item != null) {
            String text = item.getString("text");
            int textType = item.getIntValue("textType");//1 标题，5 不显示
            if (textType == 5 || TextUtils.isEmpty(text)) {
                return null;
            }
            // The view is inflated without a parent, so its layout params are built here: wrap
            // content with a 4dp top margin.
            tv = (IMTextView) LayoutInflater.from(mContext).inflate(R.layout.imkit_chat_item_ai_item_text, null);
            tv.setTextColor(ColorUtil.getColor2(R.color.imkit_new_sub_desc_text));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            tv.setText(text);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = DensityUtils.dp2px(mContext, 4);
            tv.setLayoutParams(lp);
            tv.setPadding(0, 0, 0, 0);
            tv.setTag(textType == 1);
        }
        return tv;
    }

    /**
     * Builds a horizontal row with a "title:" label followed by the text. It returns null unless
     * both are present; for example, title "Guests" and text "2" give "Guests:" then "2".
     */
    private View createTextLayout(String action, JSONObject dataInfo) {
        LinearLayout layout = null;
        if (dataInfo != null) {
            String title = dataInfo.getString("title");
            String text = dataInfo.getString("text");
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(text)) {
                return null;
            }
            layout = new LinearLayout(mContext);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            if (!TextUtils.isEmpty(title)) {
                IMTextView tv = (IMTextView) LayoutInflater.from(mContext).inflate(R.layout.imkit_chat_item_ai_item_text, null);
                tv.setTextColor(ColorUtil.getColor2(R.color.imkit_new_sub_desc_text));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tv.setText(String.format("%s:", title));
                tv.setPadding(0, 0, 0, 0);
                layout.addView(tv);
            }
            if (!TextUtils.isEmpty(text)) {
                IMTextView tv = (IMTextView) LayoutInflater.from(mContext).inflate(R.layout.imkit_chat_item_ai_item_text, null);
                tv.setTextColor(ColorUtil.getColor2(R.color.imkit_new_sub_desc_text));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                tv.setText(text);
                tv.setPadding(0, 0, 0, 0);
                layout.addView(tv);
            }
            // The row spans the container's width and sits 4dp below the previous row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.topMargin = DensityUtils.dp2px(mContext, 4);
            layout.setLayoutParams(lp);
        }
        return layout;
    }

    @Override
    protected List<ChatMessageManager.PopActions> getPopActions() {
        // Delete is the only pop-up action for this card.
        return Arrays.asList(ChatMessageManager.PopActions.DELETE);
    }

    /**
     * Returns the first non-empty URL among the JumpUrl, JumpUrlHybrid and JumpUrlOnline keys,
     * using the "from" prefix when isSelf and "to" otherwise. For example, with isSelf false, an
     * empty toJumpUrl and a toJumpUrlHybrid of "x", the result is "x". When all three are empty
     * the last value read is returned.
     */
    private String parseJumpUrl(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        String jumpUrl = null;
        if (isSelf) {
            jumpUrl = jsonObject.getString("fromJumpUrl");
            if (TextUtils.isEmpty(jumpUrl)) {
                jumpUrl = jsonObject.getString("fromJumpUrlHybrid");
                if (TextUtils.isEmpty(jumpUrl)) {
                    jumpUrl = jsonObject.getString("fromJumpUrlOnline");
                }
            }
        } else {
            jumpUrl = jsonObject.getString("toJumpUrl");
            if (TextUtils.isEmpty(jumpUrl)) {
                jumpUrl = jsonObject.getString("toJumpUrlHybrid");
                if (TextUtils.isEmpty(jumpUrl)) {
                    jumpUrl = jsonObject.getString("toJumpUrlOnline");
                }
            }
        }
        return jumpUrl;
    }

    /**
     * Reads the same keys in the same order as parseJumpUrl and is used only for CTL01 cards, on
     * their extendInfo object.
     */
    private String parseTourJumpUrl(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        String jumpUrl = null;
        if (isSelf) {
            jumpUrl = jsonObject.getString("fromJumpUrl");
            if (TextUtils.isEmpty(jumpUrl)) {
                jumpUrl = jsonObject.getString("fromJumpUrlHybrid");
                if (TextUtils.isEmpty(jumpUrl)) {
                    jumpUrl = jsonObject.getString("fromJumpUrlOnline");
                }
            }
        } else {
            jumpUrl = jsonObject.getString("toJumpUrl");
            if (TextUtils.isEmpty(jumpUrl)) {
                jumpUrl = jsonObject.getString("toJumpUrlHybrid");
                if (TextUtils.isEmpty(jumpUrl)) {
                    jumpUrl = jsonObject.getString("toJumpUrlOnline");
                }
            }
        }
        return jumpUrl;
    }
}
