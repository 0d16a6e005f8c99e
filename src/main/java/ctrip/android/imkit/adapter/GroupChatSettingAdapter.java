/*
 * Shows group members in the group chat settings screen through a RecyclerView, capped at a
 * configurable maximum, and forwards avatar taps to the settings presenter. updateNews copies a
 * non-empty member list into the adapter's own list and records the cap; getItemCount returns the
 * smaller of the member count and the cap. Each bind loads the avatar, shows the leader mark for
 * leaders and sets the display name.
 */
package ctrip.android.imkit.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.contract.GroupChatSettingContract;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.ChatSettingViewModel;
import ctrip.android.imkit.widget.RoundImageView;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Note that this adapter for group chat setting's holder
 */

public class GroupChatSettingAdapter extends RecyclerView.Adapter<GroupChatSettingAdapter.GroupSettingItemHolder> {
    // Note that the max count for chat setting item
    private int maxCount = 20;
    /**
     * Owned by the adapter: updateNews copies into it instead of keeping the caller's list, so
     * later changes to that list do not show here.
     */
    private List<ChatSettingViewModel> groupMembers = new ArrayList<>();
    private GroupChatSettingContract.Presenter mPresenter;

    public GroupChatSettingAdapter(GroupChatSettingContract.Presenter presenter) {
        mPresenter = presenter;
    }

    /**
     * A null or empty list leaves the current members in place.
     */
    public void updateNews(List<ChatSettingViewModel> groupMembers, int maxCount) {
        if (groupMembers != null && groupMembers.size() > 0) {
            this.groupMembers.clear();
            this.groupMembers.addAll(groupMembers);
            notifyDataSetChanged();
        }
        // The cap is stored even when the list was ignored, and in that case nothing requests a
        // redraw, so the new cap only takes effect at the next layout or data change.
        this.maxCount = maxCount;
    }

    @NonNull
    @Override
    public GroupSettingItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.imkit_item_view_group_setting, parent, false);
        return new GroupSettingItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupSettingItemHolder holder, int position) {
        // Positions stay within the member list because getItemCount never exceeds its size.
        holder.bind(groupMembers.get(position), mPresenter);
    }

    /**
     * Example: 25 members with a cap of 20 gives 20 rows; 5 members with the same cap gives 5.
     */
    @Override
    public int getItemCount() {
        // Note that the count should less than maxCount
        return Math.min(groupMembers != null ? groupMembers.size() : 0, maxCount);
    }

    public static class GroupSettingItemHolder extends RecyclerView.ViewHolder {
        private RoundImageView mAvatar;
        private ImageView mLeaderTag;
        private IMTextView mSettingName;

        public GroupSettingItemHolder(View itemView) {
            super(itemView);
            mAvatar = itemView.findViewById(R.id.riv_group_chat_setting_avatar);
            mLeaderTag = itemView.findViewById(R.id.iv_group_chat_setting_leader);
            mSettingName = itemView.findViewById(R.id.tv_group_chat_setting_name);
        }

        public void bind(@NonNull final ChatSettingViewModel member,
                         final GroupChatSettingContract.Presenter presenter) {
            IMImageLoaderUtil.displayChatAvatar(member.getUserAvatar(),
                    mAvatar);
            // The handler captures this member, and each rebind replaces it, so a tap reports the
            // member currently shown.
            mAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.memberAvatarClick(member);
                }
            });
            mLeaderTag.setVisibility(member.isLeader() ? View.VISIBLE :
                    View.GONE);
            // The display name comes from Utils.getShowName, with null for its first two arguments
            // and the nickname and user id for the rest.
            mSettingName.setText(Utils.getShowName(null, null,
                    member.getUserNickName(), member.getUserId()));
        }
    }
}
