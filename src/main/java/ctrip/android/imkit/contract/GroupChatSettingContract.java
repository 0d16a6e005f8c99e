/*
 * Declares the group chat settings contract: View shows group info and members, a waiting dialog,
 * the block switch and navigation, while Presenter holds the group id and handles toggles,
 * exiting, nickname changes and avatar clicks.
 */
package ctrip.android.imkit.contract;

import ctrip.android.imkit.viewmodel.ChatSettingViewModel;
import ctrip.android.imkit.viewmodel.GroupChatSettingModel;

public interface GroupChatSettingContract {
    /**
     * Inside this contract, the simple name View means this nested interface, not the Android
     * widget class.
     */
    interface View extends BaseView {
        void showGroupInfo(final GroupChatSettingModel model);

        void showGroupMembers(final GroupChatSettingModel model);

        void refreshDialog(boolean needShowWaiting);

        void setBlockChecked(final boolean st);

        void back();

        /**
         * Declared on both sides, so a presenter can forward an avatar click to the view with the
         * same member model.
         */
        void memberAvatarClick(final ChatSettingViewModel member);

        void jumpChangeNickPage(final String group, final String nickname);
    }

    interface Presenter extends BasePresenter {
        /**
         * Paired with getGroupId; the id set here is the group the presenter's other operations
         * refer to.
         */
        void setGroupId(String groupId);

        /**
         * Android views are fully qualified because the nested View interface shadows that name.
         */
        void back(android.view.View v);

        void topBlockChanged(android.view.View v, boolean check);

        void messageBlockChanged(android.view.View v);

        void loadGroupInfo();

        void exitGroup(android.view.View v);

        void jumpChangeNickPage(android.view.View v, final String group, final String nickname);

        String getGroupId();

        String getEncryptUid(final String uid);

        void memberAvatarClick(final ChatSettingViewModel member);
    }
}
