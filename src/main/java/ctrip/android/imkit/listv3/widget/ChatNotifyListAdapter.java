/*
 * Adapter for a short notification list that keeps MsgItem entries, sizes its own RecyclerView to
 * fit them, and publishes the leading items as a preview through MessageCenterManagerV3. setData
 * replaces the list, resizes the view, refreshes it and republishes the preview. removeItem asks
 * the manager to remove the preview remotely; on success it deletes the local message, then on the
 * UI thread removes the row and repeats the resize and the preview. Row taps and remove taps go to
 * the OnItemClickListener, and typeId from the latest setData labels each preview.
 */
package ctrip.android.imkit.listv3.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatCommonUtil;
import ctrip.android.imkit.manager.IMLoadingManager;
import ctrip.android.imkit.messagecenter.v3.MessageCenterManagerV3;
import ctrip.android.imkit.messagecenter.v3.model.MsgItem;
import ctrip.android.imkit.messagecenter.v3.model.ServiceMessage;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imkit.widget.RoundImageView;
import ctrip.android.imlib.sdk.callback.IMResultCallBack;
import ctrip.android.imlib.sdk.ubt.IMActionLogUtil;
import ctrip.android.imlib.sdk.utils.ThreadUtils;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatNotifyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Null until setData is first called; getItemCount treats null as zero.
     */
    private List<MsgItem> mData;
    // 类型Id
    private long typeId;
    private OnItemClickListener onItemClickListener;
    private LayoutInflater inflater;
    /**
     * The RecyclerView whose layout height this adapter sets directly.
     */
    private RecyclerView mRecyclerView;


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public ChatNotifyListAdapter(Context context, RecyclerView recyclerView) {
        inflater = LayoutInflater.from(context);
        mRecyclerView = recyclerView;
    }

    public void setData(long typeId, List<MsgItem> data) {
        this.typeId = typeId;
        // A null list becomes an empty list. A non-null list is stored as given, so removeItem
        // later removes entries from the caller's own list.
        this.mData = (data == null ? new ArrayList<MsgItem>()  : data);
        // The height is set before notifyDataSetChanged, so the view has its new size when it lays
        // out the new rows.
        calculateRVHeight(getItemCount());
        notifyDataSetChanged();
        setPreview();
    }

    /**
     * 移除预览消息，成功后删除本地消息并更新列表
     */
    public void removeItem(ServiceMessage fromMsg, final MsgItem item, final IMResultCallBack callback) {
        // The loading dialog is shown before the remote call and hidden first thing in the
        // callback, whatever the result.
        IMLoadingManager.instance().refreshLoadingDialog(inflater.getContext(), true);

        MessageCenterManagerV3.removePreviewedMsg(fromMsg, item, new IMResultCallBack() {
            @Override
            public void onResult(ErrorCode errorCode, Object s, Exception e) {
                IMLoadingManager.instance().refreshLoadingDialog(inflater.getContext(), false);
                // On failure the list stays unchanged, a toast is shown, and the callback gets
                // FAILED with the exception.
                if (errorCode != ErrorCode.SUCCESS) {
                    ChatCommonUtil.showCommonErrorToast();
                    if (callback != null) {
                        callback.onResult(ErrorCode.FAILED, null, e);
                    }
                    return;
                }
                // 更新本地数据库
                MessageCenterManagerV3.deleteLocalMsg(item.MsgID);

                // The list change is posted to the UI thread because RecyclerView must be notified
                // from that thread.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The index is looked up at run time rather than taken from the bound
                        // position, because earlier removals shift positions. If the item is
                        // already gone, nothing changes and the callback is not called.
                        int index = getItems().indexOf(item);
                        if (index != -1) {
                            // 更新Adapter Data
                            getItems().remove(index);
                            notifyItemRemoved(index);
                            // 重新计算RV高度
                            calculateRVHeight(getItemCount());
                            // 重新设置预览消息
                            setPreview();
                            if (callback != null) {
                                callback.onResult(ErrorCode.SUCCESS, null, null);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Publishes at most maxCount + 1 leading items. If maxCount were 3, ten items would publish
     * the first 4, two items would publish both, and an empty list would publish nothing. subList
     * is a view backed by mData, not a copy.
     */
    private void setPreview() {
        // 最多取前 maxCount + 1 条消息作为预览
        int size = Math.min(IMKitOverLayoutManager.maxCount + 1, getItemCount());
        if (size > 0) {
            List<MsgItem> itemList = getItems().subList(0, size);
            MessageCenterManagerV3.setMessagePreview(itemList, typeId);
        }
    }

    /**
     * From maxCount + 1 items upward the height is fixed at rvMaxHeight; below that it is
     * itemCount × itemHeight. So with itemHeight 100, two items give 200 and zero items give 0.
     * The height is also returned.
     */
    public int calculateRVHeight(int itemCount) {
        ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();

        if (itemCount >= (IMKitOverLayoutManager.maxCount + 1)) {
            params.height = IMKitOverLayoutManager.rvMaxHeight;
        } else {
            params.height = itemCount * IMKitOverLayoutManager.itemHeight;
        }
        mRecyclerView.setLayoutParams(params);
        return params.height;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        // The view type is ignored; every row uses the same layout and holder.
        View rootView = inflater.inflate(R.layout.imkit_listv3_item_notify_list_content, parent, false);
        return new TextHolder(parent.getContext(), rootView);
    }

    /**
     * The cast holds because onCreateViewHolder only creates TextHolder.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ((TextHolder)viewHolder).onBind(position, mData.get(position), onItemClickListener);
    }

    public List<MsgItem> getItems() {
        return mData;
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }

    /**
     * 对应点击事件回调
     */
    public interface OnItemClickListener {
        void onItemRemove(View view, int position, MsgItem item);

        void onLayoutClick(View view, int position, MsgItem item);
    }


    /**
     * Runs on a network thread and finds the item's position there. An event is logged only for
     * items within the first maxCount positions, with a 1-based area, so index 0 is logged as area
     * 1. messagecode is "znx" followed by the item's biz type.
     */
    public void logCovClick(final String key, @NonNull final MsgItem item, final int unReadCount) {
        if (item == null) return;
        ThreadUtils.runOnNetwork(new Runnable() {
            @Override
            public void run() {
                int position = getItems().indexOf(item);
                if (position >= 0 && position < IMKitOverLayoutManager.maxCount) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("area", position + 1);
                    params.put("messagecode", "znx" + item.BizType);
                    params.put("unreadcount", unReadCount);
                    IMActionLogUtil.logCode(key, params);
                }
            }
        });
    }

    /**
     * Caches one notification row's views and wires its row tap and remove tap to the listener.
     */
    public static class TextHolder extends RecyclerView.ViewHolder  {
        private Context mContext;
        public RelativeLayout mChatLayout;
        private RoundImageView mChatAvatar;
        private IMTextView mChatTitle;
        private IMTextView mLastMsg;
        private IMKitFontView mMsgRemove;

        public TextHolder(Context context, @NonNull View itemView) {
            super(itemView);
            mContext = context;
            mChatLayout = (RelativeLayout) itemView.findViewById(R.id.notify_layout);
            mChatAvatar = (RoundImageView) itemView.findViewById(R.id.notify_avatar);
            mChatTitle = (IMTextView) itemView.findViewById(R.id.notify_title);
            mLastMsg = (IMTextView) itemView.findViewById(R.id.notify_msg);
            mMsgRemove = (IMKitFontView) itemView.findViewById(R.id.notify_remove);
        }

        /**
         * The position given to the listener is the one captured at this bind. removeItem itself
         * finds the item by indexOf rather than by this value. Listeners are replaced on each
         * bind, so a recycled holder reports its current item.
         */
        public void onBind(final int position, @NonNull final MsgItem item, final OnItemClickListener listener) {
            IMImageLoaderUtil.displayCommonImg(item.Icon, mChatAvatar);
            // 标题
            final String type = item.Title;
            mChatTitle.setText(type);
            mLastMsg.setText(item.Content);

            mChatLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onLayoutClick(itemView, position, item);
                    }
                }
            });
            // 点击移除消息事件
            mMsgRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemRemove(itemView, position, item);
                    }
                }
            });
        }
    }

}
