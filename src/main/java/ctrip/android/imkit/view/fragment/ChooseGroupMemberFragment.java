/*
 * Shows a group's members, minus the logged-in user, and reports which one the user picks. Callers
 * build it through newInstance with a group id, title and request id. onActivityCreated reads
 * those arguments, sets up the list, registers for events and asks ChatGroupManager to load the
 * members. The resulting LoadGroupMemberEvent fills the adapter. Tapping a row or the back button
 * posts a ChooseGroupMemberEvent carrying the request id, which lets the listener recognise its
 * own request, and then closes the fragment. The event registration made in onActivityCreated is
 * undone in onDestroyView.
 */
package ctrip.android.imkit.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ctrip.android.imkit.R;
import ctrip.android.imkit.manager.ChatGroupManager;
import ctrip.android.imkit.manager.EventBusManager;
import ctrip.android.imkit.manager.ImageLoaderManager;
import ctrip.android.imkit.utils.ChatLoginUtil;
import ctrip.android.imkit.utils.Utils;
import ctrip.android.imkit.viewmodel.events.ChooseGroupMemberEvent;
import ctrip.android.imkit.viewmodel.events.LoadGroupMemberEvent;
import ctrip.android.imkit.widget.RoundImageView;
import com.ctrip.im.model.CTChatGroupMember;
import ctrip.foundation.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class ChooseGroupMemberFragment extends BaseFragment {
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_GROUP_ID = "extra_group_id";
    /**
     * Argument keys: newInstance writes them and onActivityCreated reads them back.
     */
    public static final String EXTRA_REQUEST_ID = "extra_request_id";

    private RecyclerView recyclerView;
    private ChooseGroupMemberAdapter adapter;
    private View backButton;

    private String title;
    private String groupId;
    private String requestId;
    private TextView titleText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.imkit_choose_group_member_fragment, container, false);
        titleText = (TextView) rootView.findViewById(R.id.chat_group_choose_title_text);
        backButton = rootView.findViewById(R.id.chat_group_choose_back_button);
        return rootView;
    }

    public static ChooseGroupMemberFragment newInstance(String groupId, String title, String requestId) {
        Bundle args = new Bundle();
        ChooseGroupMemberFragment fragment = new ChooseGroupMemberFragment();
        args.putString(EXTRA_TITLE, title);
        args.putString(EXTRA_REQUEST_ID, requestId);
        args.putString(EXTRA_GROUP_ID, groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // All setup, including event registration and the member load, happens only when arguments
        // exist. Without them the list is never created and no load starts.
        if (getArguments() != null) {
            title = getArguments().getString(EXTRA_TITLE);
            groupId = getArguments().getString(EXTRA_GROUP_ID);
            requestId = getArguments().getString(EXTRA_REQUEST_ID);
            recyclerView = (RecyclerView) $(getView(), R.id.chat_group_choose_recycler);
            adapter = new ChooseGroupMemberAdapter();
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);
            // Registration comes before the load request below, so the LoadGroupMemberEvent that
            // the request triggers can reach onEvent.
            EventBusManager.register(this);
            titleText.setText(title);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCancelClicked(v);
                }
            });

            ChatGroupManager.instance().loadGroupMembers(groupId);
        }
    }

    /**
     * Puts role-1 members first and everyone else after, each group in received order. It skips
     * blank ids and the logged-in user, compared ignoring case. Example: [A role 0, B role 1, self
     * role 1] becomes [B, A]. A failed load or a null list leaves the current rows as they are.
     * Any exception while sorting is only logged.
     */
    @Subscribe
    public void onEvent(LoadGroupMemberEvent event) {
        if (event.success && event.groupMembers != null) {
            try {
                List<CTChatGroupMember> nonAdminMembers = new ArrayList<>();
                List<CTChatGroupMember> directors = new ArrayList<>();
                int size = event.groupMembers.size();
                for (int i = 0; i < size; i++) {
                    CTChatGroupMember member = event.groupMembers.get(i);
                    String userId = member.getUserId();
                    int userRole = member.getUserRole();
                    if (!TextUtils.isEmpty(userId) && !userId.equalsIgnoreCase(ChatLoginUtil.getLoginUid())) {
                        if (userRole == 1) {
                            directors.add(member);
                        } else {
                            nonAdminMembers.add(member);
                        }
                    }
                }
                // Appending the others to the role-1 list gives the final order without a separate
                // sort.
                directors.addAll(nonAdminMembers);
                adapter.setGroupMembers(directors);
            } catch (Exception e) {
                LogUtil.e("error at load group member", e);
            }
        }
    }

    /**
     * Keeps its own list. setGroupMembers replaces the contents, ignores a null argument, and
     * refreshes in either case.
     */
    public class ChooseGroupMemberAdapter extends RecyclerView.Adapter<ChooseGroupMemberViewHolder> {
        public List<CTChatGroupMember> groupMembers = new ArrayList<>();

        public void setGroupMembers(List<CTChatGroupMember> members) {
            if (members != null) {
                groupMembers.clear();
                groupMembers.addAll(members);
            }
            notifyDataSetChanged();
        }

        @Override
        public ChooseGroupMemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row is inflated without a parent, so the holder sets its own layout params.
            return new ChooseGroupMemberViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_group_member_item, null));
        }

        @Override
        public void onBindViewHolder(ChooseGroupMemberViewHolder holder, int position) {
            holder.setGroupMember(groupMembers.get(position));
        }

        @Override
        public int getItemCount() {
            return groupMembers.size();
        }
    }

    public class ChooseGroupMemberViewHolder extends RecyclerView.ViewHolder {
        private RoundImageView avatarImage;
        private TextView userIdText;
        private TextView directorText;

        public ChooseGroupMemberViewHolder(View itemView) {
            super(itemView);
            avatarImage = (RoundImageView) itemView.findViewById(R.id.chat_group_choose_avatar);
            userIdText = (TextView) itemView.findViewById(R.id.chat_group_choose_uid);
            directorText = (TextView) itemView.findViewById(R.id.chat_group_member_director);
            // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so each row spans the display width and
            // wraps its height.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(itemView.getResources().getDisplayMetrics().widthPixels, -2));
        }

        /**
         * Rebinds the avatar, the name, the click listener and the label on every bind, so a
         * recycled row never keeps the previous member.
         */
        public void setGroupMember(final CTChatGroupMember member) {
            ImageLoaderManager.instance().displayImage(member.getPortraitUrl(), avatarImage, R.drawable.chat_user_icon_default);
            String userName = Utils.getUserName(member.getUserId(), member.getNick());
            userIdText.setText(userName);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request id from newInstance lets the listener match this choice. Success
                    // is true and the chosen member is attached.
                    EventBusManager.post(new ChooseGroupMemberEvent(requestId, member, true));
                    dismissSelf();
                }
            });

            // Any role above 0 shows the label here, while onEvent moves only role 1 to the top.
            // Other positive roles therefore get the label but stay among the rest.
            if (member.getUserRole() > 0) {
                directorText.setVisibility(View.VISIBLE);
            } else {
                directorText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusManager.unregister(this);
    }

    /**
     * Cancel path: posts a failed choice with a null member, then closes.
     */
    public void onCancelClicked(View view) {
        EventBusManager.post(new ChooseGroupMemberEvent(requestId, null, false));
        dismissSelf();
    }

    public String getTitle() {
        return title;
    }
}
