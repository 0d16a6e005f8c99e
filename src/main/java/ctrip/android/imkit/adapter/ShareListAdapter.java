/*
 * Shows a list of conversations as share targets in a RecyclerView, one row per IMConversation.
 * setDataSet keeps the given list reference, so later edits to that list reach the screen only
 * after a notify. Each row is filled in bind, which picks a group or chat avatar from the
 * conversation type, shows a title with a fallback, and sends row taps to the presenter given at
 * construction.
 */
package ctrip.android.imkit.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.ShareListContract;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.widget.RoundImageView;
import ctrip.android.imlib.sdk.model.IMConversation;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.kit.widget.IMTextView;

import java.util.List;

public class ShareListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives every row click; it is handed to each holder on bind.
     */
    private ShareListContract.Presenter mPresenter;
    private LayoutInflater inflater;
    private List<IMConversation> mShareListInfos;

    public ShareListAdapter(Context context, ShareListContract.Presenter presenter) {
        inflater = LayoutInflater.from(context);
        mPresenter = presenter;
    }

    /**
     * Stores the list as given. Passing null with notify set to true replaces the list without
     * calling notifyDataSetChanged.
     */
    public void setDataSet(List<IMConversation> shareListInfos, boolean notify) {
        mShareListInfos = shareListInfos;
        if (notify && mShareListInfos != null) {
            notifyDataSetChanged();
        }
    }

    public List<IMConversation> getDataSet() {
        return mShareListInfos;
    }

    @NonNull
    @Override
    public ShareListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.imkit_item_share_list, parent, false);
        return new ShareListViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ShareListViewHolder shareListViewHolder = (ShareListViewHolder) holder;
        // The cast holds because onCreateViewHolder only creates ShareListViewHolder. position
        // stays below the list size because getItemCount reports that size.
        shareListViewHolder.bind(mShareListInfos.get(position), mPresenter);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are bound before setDataSet supplies data.
        return mShareListInfos == null ? 0 : mShareListInfos.size();
    }


    static class ShareListViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout rootLayout;
        private RoundImageView avatarView;
        private IMTextView contactIdView;

        public ShareListViewHolder(@NonNull View itemView) {
            super(itemView);
            rootLayout = itemView.findViewById(R.id.rl_chat_share);
            avatarView = itemView.findViewById(R.id.share_avatar);
            contactIdView = itemView.findViewById(R.id.chat_share_contactid);
        }

        public void bind(final IMConversation imConversation, final ShareListContract.Presenter presenter) {
            // With a null conversation or presenter, the recycled row keeps whatever an earlier
            // bind put there.
            if (imConversation == null || presenter == null) {
                return;
            }
            // The type comparison ignores case, so "GroupChat" also gets the group avatar. Any
            // other type, including null, uses the chat avatar.
            if ("groupchat".equalsIgnoreCase(imConversation.getType())) {
                IMImageLoaderUtil.displayGroupAvatar(imConversation.getAvatarUrl(), avatarView);
            } else {
                IMImageLoaderUtil.displayChatAvatar(imConversation.getAvatarUrl(), avatarView);
            }

            String contactIDStr = imConversation.getDisplayTitle();
            // When the display title is null or empty, the row shows the partner id after it
            // passes through StringUtil.encryptUID.
            if (TextUtils.isEmpty(contactIDStr)) {
                contactIDStr = StringUtil.encryptUID(imConversation.getPartnerId());
            }
            contactIdView.setText(contactIDStr);
            // Each bind replaces the previous listener, so a recycled row reports the conversation
            // it currently shows.
            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.onClick(v, imConversation);
                }
            });
        }
    }
}
