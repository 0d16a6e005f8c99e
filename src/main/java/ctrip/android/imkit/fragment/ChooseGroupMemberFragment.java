/*
 * Shows a group's members in a list and sends the user's choice back over the event bus as a
 * ChooseGroupMemberEvent tagged with the requestId given at creation. Arguments are read in
 * onActivityCreated. The first onResume asks ChatGroupManager to load the members, and the
 * LoadGroupMemberEvent reply fills the adapter with leaders first. When requestId is
 * "tag_for_remove_member" the list becomes multi-select: checkbox changes pass an id list through
 * OnMemberSelectListener into selectedMembers, and the confirm button posts that list. Otherwise a
 * row tap posts that one member, and cancel posts a null member with false.
 */
package ctrip.android.imkit.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.dependent.ChatStatusBarUtil;
import ctrip.android.imkit.manager.ChatGroupManager;
import ctrip.android.imkit.utils.IMImageLoaderUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.events.ChooseGroupMemberEvent;
import ctrip.android.imkit.viewmodel.events.LoadGroupMemberEvent;
import ctrip.android.imkit.widget.IMKitFontView;
import ctrip.android.imkit.widget.RecyclerViewDecoration;
import ctrip.android.imkit.widget.RoundImageView;
import ctrip.android.imlib.sdk.IMSDK;
import ctrip.android.imlib.sdk.login.IMLoginService;
import ctrip.android.imlib.sdk.manager.EventBusManager;
import ctrip.android.imlib.sdk.model.IMGroupMember;
import ctrip.android.imlib.sdk.utils.LogUtils;
import ctrip.android.imlib.sdk.utils.StringUtil;
import ctrip.android.imlib.sdk.utils.UserRoleV2Util;
import ctrip.android.kit.utils.IconFont;
import ctrip.android.kit.widget.IMTextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class ChooseGroupMemberFragment extends BaseFragment {
    private String groupId;
    private String requestId;
    private String title;
    public static final String EXTRA_REQUEST_ID = "extra_request_id";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_GROUP_ID = "extra_group_id";
    private IMTextView titleView;
    private RecyclerView recyclerView;
    private ChooseGroupMemberAdapter adapter;
    private boolean isFirstIn;
    private IMKitFontView cancelView;
    private IMTextView vConfirm;
    private OnMemberSelectListener memberSelectListener;
    private List<String> selectedMembers;
    private boolean needSelect;

    /**
     * Puts the three values into the fragment arguments rather than fields, so they survive
     * re-creation; onActivityCreated reads them back.
     */
    public static ChooseGroupMemberFragment newInstance(String groupId, String title, String requestId) {
        Bundle bundle = new Bundle();
        ChooseGroupMemberFragment fragment = new ChooseGroupMemberFragment();
        bundle.putString(EXTRA_TITLE, title);
        bundle.putString(EXTRA_REQUEST_ID, requestId);
        bundle.putString(EXTRA_GROUP_ID, groupId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.imkit_choose_group_member_fragment, container, false);
        titleView = view.findViewById(R.id.chat_group_choose_title_text);
        cancelView = view.findViewById(R.id.chat_group_choose_member_cancel);
        cancelView.setCode(IconFont.iconGlyph21);
        vConfirm = view.findViewById(R.id.chat_group_choose_confirm);
        ChatStatusBarUtil.resumeStatusBarColor(getActivity(), Color.WHITE, true);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments the screen stays empty: no adapter, no title, no event bus
        // registration, so no member list ever arrives.
        if (getArguments() != null) {
            title = getArguments().getString(EXTRA_TITLE);
            groupId = getArguments().getString(EXTRA_GROUP_ID);
            requestId = getArguments().getString(EXTRA_REQUEST_ID);
            // Only the remove-member request turns on multi-select with a confirm button; every
            // other requestId picks one member with a single tap.
            needSelect = TextUtils.equals(requestId, "tag_for_remove_member");
            recyclerView = (RecyclerView) $(getView(), R.id.chat_group_choose_recycler);
            adapter = new ChooseGroupMemberAdapter();
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            RecyclerViewDecoration decoration = new RecyclerViewDecoration();
            decoration.setSize(1);
            decoration.setColor(0xccececec);
            recyclerView.addItemDecoration(decoration);
            recyclerView.setAdapter(adapter);
            // Registering here, before onResume starts the load, lets the LoadGroupMemberEvent
            // reach onEvent; onDestroyView undoes it.
            EventBusManager.register(this);
            titleView.setText(title);
            cancelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCancelClicked(view);
                }
            });
            if (needSelect) {
                vConfirm.setVisibility(View.VISIBLE);
                vConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onFinishSelect();
                    }
                });
                // The listener exists only in multi-select mode; in single mode it stays null and
                // the adapter skips the callback.
                memberSelectListener = new OnMemberSelectListener() {

                    @Override
                    public void onSelect(List<String> selects) {
                        // Keeps the adapter's own selectedUid list object, not a copy, so later
                        // toggles also show up here.
                        selectedMembers = selects;
                    }
                };
            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // isFirstIn becomes true on the first resume, so members load once per fragment instance
        // rather than on every return to the foreground.
        if (!isFirstIn) {
            isFirstIn = true;
            refreshLoadingDialog(true);
             ChatGroupManager.instance().loadGroupMembers(groupId);
        }
    }

    @Subscribe
    public void onEvent(LoadGroupMemberEvent memberEvent) {
        // The loading dialog is hidden for any reply; on failure or a null list the rows stay as
        // they were.
        refreshLoadingDialog(false);
        if (memberEvent.success && memberEvent.groupMembers != null) {
            try {
                // leader 成员排在前面，普通成员排在后面
                List<IMGroupMember> normalList = new ArrayList<>();
                List<IMGroupMember> leaderList = new ArrayList<>();
                int size = memberEvent.groupMembers.size();
                // The current account is compared case-insensitively with each member id to find
                // the user themselves.
                String currOpenId = IMSDK.getService(IMLoginService.class).currentAccount();
                for (int i = 0; i < size; i++) {
                    IMGroupMember member = memberEvent.groupMembers.get(i);
                    String openId = member.getUserId();
                    int role = member.getUserRole();
                    // Members with no user id are dropped entirely.
                    if (TextUtils.isEmpty(openId)) {
                        continue;
                    }
                    // The current user is hidden only for "group_chat_request_id"; other requests
                    // list everyone.
                    if (StringUtil.equalsIgnoreCase(openId, currOpenId) && StringUtil.equalsIgnoreCase(requestId, "group_chat_request_id")) {
                        // 群聊请求时不展示当前用户
                        continue;
                    }

                    // Partitions while keeping relative order, e.g. [A normal, B leader, C normal]
                    // gives leaderList [B] and normalList [A, C], merged below into [B, A, C].
                    if (UserRoleV2Util.isVLeader(role)) {
                        leaderList.add(member);
                    } else {
                        normalList.add(member);
                    }
                }
                leaderList.addAll(normalList);
                adapter.setGroupMembers(leaderList, needSelect, memberSelectListener);
            } catch (Exception e) {
                // Any exception while sorting or looking up the account is logged, and the list is
                // left unchanged.
                LogUtils.e("error at load group member",e == null ? "" : e.getMessage());
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusManager.unregister(this);
    }

    public void onCancelClicked(View view) {
        // 没有选择，传回一个空的顶针告诉调用方取消了
        EventBusManager.post(new ChooseGroupMemberEvent(requestId, (IMGroupMember) null, false));
        dismissSelf();
    }

    private void onFinishSelect() {
        // selectedMembers is still null if no box was ever toggled, so the event then carries a
        // null list.
        EventBusManager.post(new ChooseGroupMemberEvent(requestId, selectedMembers, true));
        dismissSelf();
    }

    public String getTitle() {
        return title;
    }

    /**
     * Binds member rows and, in multi-select mode, keeps the checked user ids in selectedUid
     * across view recycling.
     */
    public class ChooseGroupMemberAdapter extends RecyclerView.Adapter<ChooseGroupMemberViewHolder> {
        public List<IMGroupMember> groupMembers = new ArrayList<>();
        private List<String> selectedUid = new ArrayList<>();
        private boolean needSelect = false;
        private OnMemberSelectListener selectListener;

        /**
         * A null list keeps the old rows, but the mode and listener are still replaced and a full
         * refresh is triggered.
         */
        public void setGroupMembers(List<IMGroupMember> groupMembers, boolean needSelect, OnMemberSelectListener memberSelectListener) {
            if (groupMembers != null) {
                this.groupMembers.clear();
                this.groupMembers.addAll(groupMembers);
            }
            this.needSelect = needSelect;
            this.selectListener = memberSelectListener;
            notifyDataSetChanged();
        }

        @Override
        public ChooseGroupMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_group_member_item, parent,
                    false);
            return new ChooseGroupMemberViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ChooseGroupMemberViewHolder holder, int position) {
            final IMGroupMember member = groupMembers.get(position);
            IMImageLoaderUtil.displayChatAvatar(member.getPortraitUrl(), holder.ivAvatar);
            String name = member.getDisPlayPersonName();
            holder.tvName.setText(name);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In multi-select mode the whole row toggles the checkbox in code; the
                    // checkbox itself is made non-clickable further down.
                    if (needSelect) {
                       holder.cbSelect.setChecked(!holder.cbSelect.isChecked());
                    } else {
                        EventBusManager.post(new ChooseGroupMemberEvent(requestId, member, true));
                        // For "tag_for_group_setting" the screen stays open after posting, so each
                        // further tap posts another event; other single-select requests close it.
                        if (!TextUtils.equals(requestId, "tag_for_group_setting")) {
                            dismissSelf();
                        }
                    }
                }
            });
            // The badge follows isVTalent, a different check from the isVLeader used for ordering.
            if (UserRoleV2Util.isVTalent(member.getUserRole())) {
                holder.tvLeader.setVisibility(View.VISIBLE);
            } else {
                holder.tvLeader.setVisibility(View.GONE);
            }
            if (needSelect) {
                holder.cbSelect.setVisibility(View.VISIBLE);
                // Checked state comes from selectedUid rather than from the recycled holder, so a
                // row shows correctly after scrolling.
                holder.cbSelect.setChecked(!Utils.emptyList(selectedUid) && selectedUid.contains(member.getUserId()));
                holder.cbSelect.setClickable(false);
                holder.cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
                        // Only counts changes while the checkbox reports itself pressed. The
                        // setChecked during binding does not, so the old listener still attached
                        // to a recycled holder never edits selectedUid for its previous member.
                        if (!btn.isPressed()) {
                            return;
                        }
                        if (isChecked) {
                            if (selectedUid == null) {
                                selectedUid = new ArrayList<>();
                            }
                            // Guards against duplicate ids if the same member is checked twice.
                            if (!selectedUid.contains(member.getUserId())) {
                                selectedUid.add(member.getUserId());
                            }
                        } else {
                            if (Utils.emptyList(selectedUid)) {
                                return;
                            }
                            selectedUid.remove(member.getUserId());
                        }
                        if (selectListener != null) {
                            // Passes the live list, so the fragment's selectedMembers and this
                            // adapter share one object.
                            selectListener.onSelect(selectedUid);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return groupMembers.size();
        }
    }

    /**
     * Caches the row's avatar, name, badge and checkbox views, looked up once per inflated row.
     */
    public class ChooseGroupMemberViewHolder extends RecyclerView.ViewHolder {
        private RoundImageView ivAvatar;
        private IMTextView tvName;
        private IMTextView tvLeader;
        private CheckBox cbSelect;

        public ChooseGroupMemberViewHolder(View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.chat_group_choose_avatar);
            tvName = itemView.findViewById(R.id.chat_group_choose_uid);
            tvLeader = itemView.findViewById(R.id.chat_group_member_director);
            cbSelect = itemView.findViewById(R.id.group_member_select);
        }
    }

    /**
     * Receives the current list of checked user ids after each user-driven checkbox change.
     */
    public interface OnMemberSelectListener {
        public void onSelect(List<String> select);
    }
}
