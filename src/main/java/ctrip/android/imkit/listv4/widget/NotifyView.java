/*
 * Shows the top notification area of a message list: a horizontal row of notification types backed
 * by NotifyTypeAdapter and, below it, a flipper that pages through pushed message items.
 * updateData is the entry point. It hands the types to the adapter, rebuilds one flipper page per
 * non-null MsgItem, and hides or shows the view. Taps on either part go to the NotifyListener, and
 * the visible message is passed to MessageCenterManagerV4 as a preview. Both log methods build
 * their events on the thread chosen by ThreadUtils.runOnNetwork.
 */
package ctrip.android.imkit.listv4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.listv4.adapter.NotifyTypeAdapter;
import ctrip.android.imkit.messagecenter.v3.model.MsgItem;
import ctrip.android.imkit.messagecenter.v3.model.ServiceMessage;
import ctrip.android.imkit.messagecenter.v4.MessageCenterManagerV4;
import ctrip.android.imkit.messagecenter.v4.model.NotifyInfoV4;
import ctrip.android.imkit.utils.DensityUtils;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.widget.FixedLinearLayoutManager;
import ctrip.android.imkit.widget.IMKitFlipperView;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.LogUtils;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotifyView extends FrameLayout {

    private RecyclerView mTypes;    //notification types
    private IMKitFlipperView mItems;   //notification items

    /**
     * Kept by this view and copied again inside the adapter by setData.
     */
    private List<ServiceMessage> mMsgTypes = new ArrayList<>();
    /**
     * Holds the caller's topMessages list itself, not a copy.
     */
    private List<MsgItem> mMsgItems;

    private NotifyTypeAdapter mNotifyAdapter;

    private Context mContext;

    /**
     * May be null, and every forwarding site checks it before calling.
     */
    private NotifyListener notifyListener;
    public void setNotifyListener(NotifyListener notifyListener) {
        this.notifyListener = notifyListener;
    }

    public NotifyView(@NonNull Context context) {
        super(context);
        inflate(context);
    }

    public NotifyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public NotifyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    /**
     * All three constructors share this so each builds the same children. It inflates the top
     * layout into this view, gives the type row a horizontal FixedLinearLayoutManager and an
     * adapter whose clicks go to notifyListener, then looks up the flipper.
     */
    private void inflate(Context context) {
        mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.imkit_listv4_notify_top_view, this, true);
        mTypes = findViewById(R.id.notification_types);
        mNotifyAdapter = new NotifyTypeAdapter(mContext);
        FixedLinearLayoutManager layoutManager = new FixedLinearLayoutManager(getContext());
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);
        mTypes.setLayoutManager(layoutManager);
        mNotifyAdapter.setOnItemClickListener(new NotifyTypeAdapter.OnItemClickListener() {
            @Override
            public void onLayoutClick(View view, ServiceMessage message) {
                if (notifyListener != null) {
                    notifyListener.onNotifyClick(message);
                }
            }
        });
        mTypes.setAdapter(mNotifyAdapter);
        mItems = findViewById(R.id.notification_items);
    }

    /**
     * 推送数据
     * @param info
     */
    public void updateData(NotifyInfoV4 info) {
        // With no info or no types, the whole view is hidden and the early return leaves the
        // earlier types, messages and flipper pages in place. Messages alone never make the view
        // visible.
        if (info == null || Utils.emptyList(info.topNotifies)) {
            this.setVisibility(View.GONE);
            return;
        }
        LogUtils.d("notifyView", "topSize = "+info.topNotifies.size());
        mMsgTypes.clear();
        mMsgTypes.addAll(info.topNotifies);
        mNotifyAdapter.setData(mMsgTypes);

        mMsgItems = info.topMessages;
        // Pages are rebuilt before the view is made visible.
        setItems();
        this.setVisibility(View.VISIBLE);
    }

    /**
     * 设置翻页消息推送列表
     */
    private void setItems() {
        // findViewById gives null when the layout has no view with that id.
        if (mItems == null) {
            return;
        }

        // An empty message list hides only the flipper, and the type row stays shown.
        if (Utils.emptyList(mMsgItems)) {
            mItems.setVisibility(GONE);
            return;
        }
        IMActionLogUtil.logTrace("o_msglist_topmessage");
        mItems.setVisibility(View.VISIBLE);

        // Cleared first so repeated updateData calls replace pages instead of adding to them. Null
        // entries get no page.
        mItems.removeAllViews();
        for (MsgItem item : mMsgItems) {
            if (item == null) {
                continue;
            }
            mItems.addView(onBindItem(item));
        }

        // With several messages, postStart gets a listener that previews the MsgItem tagged on
        // each page it flips to. With one message, that item is previewed once, directly.
        if (mMsgItems.size() > 1) {
            mItems.postStart(new IMKitFlipperView.FlipperListener() {
                @Override
                public void onFlip(View view) {
                    if (view.getTag() instanceof MsgItem) {
                        MsgItem info = (MsgItem) view.getTag();
                        setPreview(info);
                    }

                }
            });
        } else if (mMsgItems.get(0) != null) {
            setPreview(mMsgItems.get(0));

        }
    }

    private void setPreview(MsgItem item) {
        // Wraps the single item in an immutable list, because setMessagePreview takes a list plus
        // the item's service id.
        List<MsgItem> previews = Collections.singletonList(item);
        MessageCenterManagerV4.getInstance().setMessagePreview(previews, item.MsgServiceID);
    }

    private View onBindItem(@NonNull MsgItem item) {
        // Inflated without a parent, so the layout root's size attributes are not applied. Full
        // width by 63dp is set explicitly below.
        View itemView = LayoutInflater.from(mContext).inflate(R.layout.imkit_listv4_notify_item_view, null);
        ImageView mAvatar = itemView.findViewById(R.id.notify_avatar);
        IMTextView tvTitle = itemView.findViewById(R.id.notify_title);
        IMTextView tvContent = itemView.findViewById(R.id.notify_msg);
        View mRemove = itemView.findViewById(R.id.notify_remove);

        //头像
        IMImageLoaderUtil.displayImage(item.Icon, mAvatar, R.drawable.imkit_listv4_notify_default);
        //标题
        tvTitle.setText(item.Title);
        //内容
        tvContent.setText(item.Content);
        //点击
        itemView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (notifyListener != null) {
                    notifyListener.onMessageClick(item);
                }
            }
        });
        mRemove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(63)));
        // The tag lets onFlip recover the MsgItem from a page view.
        itemView.setTag(item);
        return itemView;
    }

    public void logTopMsgClick(final String messageCode, final int unreadCount) {
        // The event map is built and sent on the runOnNetwork thread, not on the caller's thread.
        // The area key is always 0.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> ubt = new HashMap<>();
                ubt.put("area", 0);
                ubt.put("messagecode", messageCode);
                ubt.put("unreadcount", unreadCount);
                IMActionLogUtil.logCode("c_msglist_topmessage", ubt);
            }
        });
    }

    public void logTopNoticeClick(final String typeId, final int index, final int unreadCount) {

        // Unlike logTopMsgClick, this sends through logTrace, with the type id, its position index
        // and the unread count.
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> ubt = new HashMap<>();
                ubt.put("typeid", typeId);    //typeid
                ubt.put("index", index);      //index
                ubt.put("unreadcount", unreadCount);
                IMActionLogUtil.logTrace("c_msglist_topicon", ubt);
            }
        });
    }
}
